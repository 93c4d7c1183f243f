/*
 * Starting a channel registers the listener and option with the relay, tells the listener, then
 * sends the stream start and a bitrate command. Stopping sends command 4, removes the option and
 * clears the relay's started flag for that channel.
 */
package com.solvifen.swiss.sdk.task;

import com.solvifen.swiss.core.types.RecordParam;
import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.sdk.relay.BaseRelay;
import com.solvifen.swiss.setting.StreamOption;

/**
 * Streams one channel into a listener, the channel's audio stamped with the synced device time.
 */
public class SyncStreamTask implements StreamTask {
    protected final BaseRelay relay;
    protected final BufferListener listener;

    public SyncStreamTask(BaseRelay relay, BufferListener listener) {
        this.relay = relay;
        this.listener = listener;
    }

    @Override
    public void start(StreamOption option, int channel) {
        relay.setBufferListener(listener, channel);
        relay.setOption(option, channel);
        // A null listener is accepted: the relay is still given it, and the stream still starts
        // without any onStart call.
        if (listener != null) {
            listener.onStart();
        }
        relay.sendStreamStart(new RecordParam(), channel);
        relay.sendCommand(3, Integer.valueOf(BaseRelay.STREAM_BITRATE), channel);
    }

    @Override
    public void stop(StreamOption option, int channel) {
        relay.sendCommand(4, Integer.valueOf(0), channel);
        relay.removeOption(option, channel);
        BaseRelay.streamStarted[channel] = false;
    }
}
