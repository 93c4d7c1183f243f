/*
 * Builds OkGo requests through HttpRequestUtil and inspects the OkHttp Request they generate,
 * without sending anything. The GET request takes its host from the app.server.url property when
 * it is set. tearDown clears that property so that the other test uses the URL exactly as given.
 */
package com.torbelio.library.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestUtilTest {

    @After
    public void tearDown() {
        System.clearProperty("app.server.url");
    }

    @Test
    public void getSendsOnlyIntAndStringParamsAsQueryUnderTheConfiguredServer() {
        System.setProperty("app.server.url", "http://127.0.0.1:1234/v1/");
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("system", 0);
        params.put("version", "2.8.6");
        // The Double 1.5 is left out of the query, because only Integer and String values are
        // sent.
        params.put("ratio", 1.5);

        GetRequest get = HttpRequestUtil.buildGetRequest("tag", "https://sdk.vendor.example/v1//app/update", params);
        Request request = get.generateRequest();

        HttpUrl url = request.url();
        assertEquals("127.0.0.1", url.host());
        assertEquals(1234, url.port());
        assertEquals("0", url.queryParameter("system"));
        assertEquals("2.8.6", url.queryParameter("version"));
        assertNull(url.queryParameter("ratio"));
        // The first argument comes back as the OkHttp request tag.
        assertEquals("tag", request.tag());
    }

    @Test
    public void postSendsTheWholeMapAsJson() throws Exception {
        // LinkedHashMap keeps insertion order, so an exact comparison of the JSON string is
        // stable.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("area_code", 86);
        params.put("phone_number", "13800000000");

        PostRequest post = HttpRequestUtil.buildPostRequest("tag", "https://sdk.vendor.example/v1/sms/sendSms", params);
        Request request = post.generateRequest();

        assertEquals("POST", request.method());
        // No property is set here, so the URL stays as it was passed.
        assertEquals("https://sdk.vendor.example/v1/sms/sendSms", request.url().toString());
        assertEquals("json", request.body().contentType().subtype());
        Buffer body = new Buffer();
        request.body().writeTo(body);
        // The Integer stays unquoted and the String is quoted, so values keep their JSON types.
        assertEquals("{\"area_code\":86,\"phone_number\":\"13800000000\"}", body.readUtf8());
    }
}
