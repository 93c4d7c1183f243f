/*
 * Common contract for audio players: duration, seek, start, stop, release and a progress listener.
 */
package com.solvifen.c.player;

import com.solvifen.c.player.impl.PlayerListener;

public interface Playback {

    long getDuration();

    void release();

    void seekTo(long position);

    void start();

    void stop();

    void setDuration(long duration);

    void setListener(PlayerListener listener);
}
