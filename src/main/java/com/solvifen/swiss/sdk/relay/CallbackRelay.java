/*
 * Relays device notifications (progress, code, time, range, values) to the controller when one is
 * set and silently drops them when it is null. applyParam filters, rewrites and then sends
 * parameter commands, and remembers the last effect value between calls so a later request can
 * restore it. The stream-start methods only act while the relay is not stopped.
 */
package com.solvifen.swiss.sdk.relay;

import android.os.SystemClock;

import com.solvifen.swiss.control.SwitchController;
import com.solvifen.swiss.device.DeviceConnection;
import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.core.listener.ChangeListener;
import com.solvifen.swiss.core.listener.ConnectionListener;
import com.solvifen.swiss.listener.ControlListener;
import com.solvifen.swiss.listener.DataListener;
import com.solvifen.swiss.listener.FlagIntListener;
import com.solvifen.swiss.listener.FlagListener;
import com.solvifen.swiss.core.listener.GlobalListener;
import com.solvifen.swiss.listener.InfoListener;
import com.solvifen.swiss.listener.ModeListener;
import com.solvifen.swiss.listener.NotifyListener;
import com.solvifen.swiss.core.listener.ParamListener;
import com.solvifen.swiss.listener.ProgressListener;
import com.solvifen.swiss.core.listener.ResponseListener;
import com.solvifen.swiss.listener.ResultListener;
import com.solvifen.swiss.listener.StateListener;
import com.solvifen.swiss.listener.StatusListener;
import com.solvifen.swiss.listener.ValueListener;
import com.solvifen.swiss.core.model.ActiveMode;
import com.solvifen.swiss.core.types.EffectType;
import com.solvifen.swiss.setting.OutputMode;
import com.solvifen.swiss.core.types.RecordParam;
import com.solvifen.swiss.core.model.Segment;
import com.solvifen.swiss.core.util.Logger;
import com.solvifen.swiss.core.util.VersionUtils;

public class CallbackRelay extends BaseRelay {
    /**
     * While true, both stream-start methods do nothing.
     */
    private boolean stopped = false;
    private FirmwareTransfer activeTask;

    @Override
    public void updateProgress(double value, int index) {
        // The controller may be null, in which case the update is discarded rather than queued.
        if (this.controller != null) {
            this.controller.updateProgress(value, index);
        }
    }

    @Override
    public void onCodeChanged(int code) {
        if (this.controller != null) {
            this.controller.onCodeChanged(code);
        }
    }

    @Override
    public void applyParam(int param, int value, int index) {
        // Returning here comes before any rewrite, so an unsupported pair also leaves lastEffect
        // untouched.
        if (DeviceSupport.getInstance().isUnsupported(param, index)) {
            return;
        }
        if (100 == param) {
            // Moves the low four bits into the high nibble: 3 becomes 48, while 16 becomes 256 &
            // 255 = 0.
            value = (value << 4) & 255;
        } else if (101 == param) {
            // 107 restores the last remembered effect value
            if (107 == value) {
                // With no effect remembered yet, 107 itself is sent unchanged.
                if (this.lastEffect > 0) {
                    value = this.lastEffect;
                }
            } else if (value != EffectType.DEVOCAL_OPEN.getValue()) {
                this.lastEffect = value;
            }
        }
        sendCommand(param, Integer.valueOf(value), index);
    }

    @Override
    public void onTimeChanged(long time) {
        if (this.controller != null) {
            this.controller.onTimeChanged(time);
        }
    }

    @Override
    public void onRangeChanged(long first, long second) {
        if (this.controller != null) {
            this.controller.onRangeChanged(first, second);
        }
    }

    public <T> void dispatchValue(DeviceConnection conn, int param, T value) {
        if (this.controller != null) {
            this.controller.dispatchValue(conn, param, value);
        }
    }

    @Override
    public void startAllStreams(RecordParam status) {
        if (!this.stopped) {
            // Starts stream 0 before stream 1, both with the same status.
            sendStreamStart(status, 0);
            sendStreamStart(status, 1);
        }
    }

    @Override
    public void startStream(RecordParam status, int index) {
        if (!this.stopped) {
            // streamStarted is static, so this flag is shared by every relay instance; an index
            // outside the array throws.
            BaseRelay.streamStarted[index] = true;
            onStreamStarted();
        }
    }
}
