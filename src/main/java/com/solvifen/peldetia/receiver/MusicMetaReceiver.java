/*
 * A singleton that registers one broadcast receiver for four music-player actions (metadata,
 * queue, playback complete and play state) against a caller's context, and later unregisters it
 * from that same context. unregister does nothing until register has stored a context.
 */
package com.solvifen.peldetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class MusicMetaReceiver {

    private Context context;
    private static MusicMetaReceiver instance;

    /**
     * Creates the shared instance lazily on the first call and returns that same instance on every
     * later call.
     */
    public static MusicMetaReceiver getInstance(){
        if (instance == null){
            instance = new MusicMetaReceiver();
        }
        return instance;
    }

    /**
     * Keeps the context because unregister must remove the receiver from the same context it was
     * registered with.
     */
    public void register(Context context){
        this.context = context;
        IntentFilter iF = new IntentFilter();
        iF.addAction("com.android.music.metachanged");
        iF.addAction("com.android.music.queuechanged");
        iF.addAction("com.android.music.playbackcomplete");
        iF.addAction("com.android.music.playstatechanged");
        // 声明广播的过滤器，即在哪些广播状态下使其值用于播放音乐
        context.registerReceiver(metaReceiver, iF);
    }

    private android.content.BroadcastReceiver metaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String artistName = intent.getStringExtra("artist"); // 歌手
            String albumName = intent.getStringExtra("album"); // 专辑
            String trackName = intent.getStringExtra("track"); // 歌名
            boolean isPlaying = intent.getBooleanExtra("playing", false);
            long duration = intent.getLongExtra("duration", 3000);
            long position = intent.getLongExtra("position", 1000);
        }
    };

    /**
     * context is set to null after the first unregister, so any later call does nothing until register runs again.
     */
    public void unregister(){
        if (metaReceiver != null && context != null){
            context.unregisterReceiver(metaReceiver);
            context = null;
        }
    }
}
