/*
 * Contract for starting and stopping a stream on one channel, with options.
 */
package com.solvifen.swiss.sdk.task;

import com.solvifen.swiss.setting.StreamOption;

public interface StreamTask {
    void start(StreamOption option, int channel);

    void stop(StreamOption option, int channel);
}
