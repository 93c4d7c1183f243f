/*
 * Tracks phone call state in two stages. register attaches a broadcast receiver for phone-state
 * and outgoing-call broadcasts, and the first phone-state broadcast then attaches a
 * PhoneStateListener to the TelephonyManager. The listener updates the static inCall flag and
 * notifies up to two callbacks, primary before secondary. unregister undoes both stages: it
 * removes the receiver from the stored context and detaches the listener.
 */
package com.solvifen.peldetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PhoneStateMonitor {

    private static PhoneStateMonitor instance;

    public static PhoneStateMonitor getInstance(){
        if (instance == null){
            instance = new PhoneStateMonitor();
        }
        return instance;
    }

    /**
     * Static and public, so other code reads it directly; it is true while ringing or off-hook and
     * false once the phone is idle.
     */
    public static boolean inCall = false;

    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //如果不是拨打电话
            if (!intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);    //TelephonyManager为系统内置
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);    //注册listener监听状态
            }
        }
    };

    private Context context;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Each state sets inCall first, then calls the matching method on primaryCallback and
            // then secondaryCallback, skipping either one if it is null; unknown states do
            // nothing.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: //无任何状态时 挂断

                    inCall = false;
                    if (primaryCallback != null) {
                        primaryCallback.onIdle();
                    }
                    if (secondaryCallback != null) {
                        secondaryCallback.onIdle();
                    }

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK://接听

                    inCall = true;
                    if (primaryCallback != null) {
                        primaryCallback.onOffhook();
                    }
                    if (secondaryCallback != null) {
                        secondaryCallback.onOffhook();
                    }

                    break;
                case TelephonyManager.CALL_STATE_RINGING://响铃
                    inCall = true;
                    if (primaryCallback != null) {
                        primaryCallback.onRinging();
                    }
                    if (secondaryCallback != null) {
                        secondaryCallback.onRinging();
                    }
                    break;
            }
        }
    };

    /**
     * Stores the context so that unregister removes the receiver from this same context.
     */
    public void register(Context context){
        this.context = context;
        IntentFilter intent = new IntentFilter();
        intent.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);  //监听电话状态广播
        intent.addAction(Intent.ACTION_NEW_OUTGOING_CALL);   //监听拨打电话广播
        context.registerReceiver(callReceiver,intent);
    }

    private PhoneCallCallback primaryCallback;
    private PhoneCallCallback secondaryCallback;

    /**
     * The two setters fill independent slots: setting one replaces only that slot, and passing
     * null stops notifications to it.
     */
    public void setPrimaryCallback(PhoneCallCallback primaryCallback) {
        this.primaryCallback = primaryCallback;
    }

    public void setSecondaryCallback(PhoneCallCallback secondaryCallback) {
        this.secondaryCallback = secondaryCallback;
    }

    /**
     * context becomes null, so a second call skips unregistering and a later register can use the
     * receiver again; the TelephonyManager reference is also dropped.
     */
    public void unregister(){
        if (callReceiver != null && context != null){
            context.unregisterReceiver(callReceiver);
            context = null;
        }
        if (telephonyManager != null){
            // LISTEN_NONE detaches the listener, so no further call-state callbacks arrive.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            telephonyManager = null;
        }
    }

    /**
     * Has one method per call state (ringing, off-hook and idle) and is called through the primary
     * and secondary slots.
     */
    public interface PhoneCallCallback {
        void onRinging();
        void onOffhook();
        void onIdle();
    }
}
