// Stand-in for OkGo 2.x's BaseRequest (see com.lzy.okgo.OkGo): collects url, tag, query/form
// parameters and a connect timeout, then runs the call through okhttp and reports to an AbsCallback.
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class BaseRequest<R extends BaseRequest> {
    protected final String url;
    protected Object tag;
    protected long connectTimeout = -1;
    protected final Map<String, String> params = new LinkedHashMap<>();

    protected BaseRequest(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        params.put(key, value);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, int value) {
        params.put(key, String.valueOf(value));
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R connTimeOut(long millis) {
        this.connectTimeout = millis;
        return (R) this;
    }

    public String getUrl() {
        return url;
    }

    public Object getTag() {
        return tag;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /** The okhttp request this builder stands for. */
    public abstract Request generateRequest();

    public <T> void execute(final AbsCallback<T> callback) {
        final OkGo okGo = OkGo.getInstance();
        okGo.getDelivery().post(() -> callback.onBefore(this));
        OkHttpClient client = okGo.getOkHttpClient();
        if (connectTimeout > 0) {
            client = client.newBuilder().connectTimeout(connectTimeout, TimeUnit.MILLISECONDS).build();
        }
        final Request request;
        try {
            request = generateRequest();
        } catch (RuntimeException e) {
            okGo.getDelivery().post(() -> {
                callback.onError(null, null, e);
                callback.onAfter(null, e);
            });
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                okGo.getDelivery().post(() -> {
                    callback.onError(call, null, e);
                    callback.onAfter(null, e);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Every status outside 200–299, 401 included, goes to onError with an
                // IllegalStateException and the body is never converted; OkGo 2.x fails this way
                // only for 404 and for codes of 500 and above.
                if (!response.isSuccessful()) {
                    Exception e = new IllegalStateException("HTTP " + response.code() + " for " + call.request().url());
                    response.close();
                    okGo.getDelivery().post(() -> {
                        callback.onError(call, response, e);
                        callback.onAfter(null, e);
                    });
                    return;
                }
                final T data;
                try {
                    data = callback.convertSuccess(response);
                } catch (Exception e) {
                    okGo.getDelivery().post(() -> {
                        callback.parseError(call, e);
                        callback.onError(call, response, e);
                        callback.onAfter(null, e);
                    });
                    return;
                } finally {
                    response.close();
                }
                okGo.getDelivery().post(() -> {
                    callback.onSuccess(data, call, response);
                    callback.onAfter(data, null);
                });
            }
        });
    }
}
