package com.solvifen.swiss.sdk.task;

import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.sdk.relay.BaseRelay;
import com.solvifen.swiss.setting.StreamOption;

/**
 * Like SyncStreamTask, but starts the stream on the SDK's own thread instead of the caller's.
 */
public class AsyncStreamTask extends SyncStreamTask {

    public AsyncStreamTask(BaseRelay relay, BufferListener listener) {
        super(relay, listener);
    }

    @Override
    public void start(final StreamOption option, final int channel) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                AsyncStreamTask.super.start(option, channel);
            }
        });
    }
}
