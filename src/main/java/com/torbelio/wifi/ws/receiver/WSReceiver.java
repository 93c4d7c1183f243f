/*
 * Bridges broadcasts to one OnWsListener per Context. register creates a receiver for the
 * listener, subscribes it to the web service's own actions, connectivity changes and storage mount
 * changes, and records it in a static map so unregister can find it. onReceive maps each service
 * action to the matching listener call, passing values from the intent's extras, and treats every
 * other action it receives as a change in the server's preconditions, checking network and storage
 * again. A receiver stays registered and held in the map until unregister is called with the same
 * Context.
 */
package com.torbelio.wifi.ws.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import com.torbelio.wifi.ws.util.CommonUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the web service's broadcasts and the network / storage changes into OnWsListener calls.
 * One receiver per context: register again replaces the earlier one.
 */
public class WSReceiver extends BroadcastReceiver {

    public static final String ACTION_SERV_STARTED = "org.join.ws.action.SERV_STARTED";
    public static final String ACTION_SERV_STOPPED = "org.join.ws.action.SERV_STOPPED";
    public static final String ACTION_SERV_ERROR = "org.join.ws.action.SERV_ERROR";
    public static final String ACTION_UPDATE = "org.join.ws.action.UPDATE";
    public static final String ACTION_UPLOADED = "org.join.ws.action.UPLOADED";
    public static final String ACTION_DELETED = "org.join.ws.action.DELETED";

    public static final String EXTRA_CODE = "code";
    public static final String EXTRA_CURRENT = "current";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_SPEED = "speed";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_REP_CODE = "repCode";

    /**
     * Keyed by the registering Context, so each entry holds that Context until unregister removes
     * it.
     */
    private static final Map<Context, WSReceiver> receivers = new HashMap<>();

    private final OnWsListener listener;

    private WSReceiver(OnWsListener listener) {
        this.listener = listener;
    }

    public static void register(Context context, OnWsListener listener) {
        // Dropping any earlier receiver first keeps a second register from leaving two receivers
        // that both deliver each event.
        unregister(context);
        WSReceiver receiver = new WSReceiver(listener);

        IntentFilter servFilter = new IntentFilter();
        servFilter.addAction(ACTION_SERV_STARTED);
        servFilter.addAction(ACTION_SERV_STOPPED);
        servFilter.addAction(ACTION_SERV_ERROR);
        servFilter.addAction(ACTION_UPDATE);
        servFilter.addAction(ACTION_UPLOADED);
        servFilter.addAction(ACTION_DELETED);
        servFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerNotExported(context, receiver, servFilter);

        // Media broadcasts carry a file: data URI, so they only match a filter with that scheme.
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        mediaFilter.addDataScheme("file");
        // The same receiver gets both filters, so the single unregisterReceiver call in unregister
        // removes it from both.
        registerNotExported(context, receiver, mediaFilter);

        receivers.put(context, receiver);
    }

    /** Other apps can't send to it; the system's broadcasts still arrive. */
    private static void registerNotExported(Context context, WSReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED exists from API 33; older versions take no flag.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void unregister(Context context) {
        WSReceiver receiver = receivers.remove(context);
        if (receiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that isn't
            // registered; removing it from the map first means it is called once per registration.
            context.unregisterReceiver(receiver);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ACTION_SERV_STARTED.equals(action)) {
            listener.onStarted();
        } else if (ACTION_SERV_STOPPED.equals(action)) {
            listener.onStopped();
        } else if (ACTION_SERV_ERROR.equals(action)) {
            // A missing extra reads as 0, here and in the progress values below.
            listener.onError(intent.getIntExtra(EXTRA_CODE, 0));
        } else if (ACTION_UPDATE.equals(action)) {
            listener.update(intent.getLongExtra(EXTRA_CURRENT, 0), intent.getLongExtra(EXTRA_TOTAL, 0),
                    intent.getIntExtra(EXTRA_SPEED, 0));
        } else if (ACTION_UPLOADED.equals(action)) {
            listener.uploadedFile(new File(intent.getStringExtra(EXTRA_PATH)));
        } else if (ACTION_DELETED.equals(action)) {
            listener.delete(new File(intent.getStringExtra(EXTRA_PATH)), intent.getStringExtra(EXTRA_REP_CODE));
        } else {
            // Connectivity or storage changed: the server can run only with both.
            CommonUtil util = CommonUtil.getSingleton();
            // Reached for CONNECTIVITY_ACTION, ACTION_MEDIA_MOUNTED and ACTION_MEDIA_UNMOUNTED.
            // The listener gets onServAvailable only when both checks pass, otherwise
            // onServUnavailable, even when the state hasn't changed since the last event.
            if (util.isNetworkAvailable() && util.isExternalStorageMounted()) {
                listener.onServAvailable();
            } else {
                listener.onServUnavailable();
            }
        }
    }
}
