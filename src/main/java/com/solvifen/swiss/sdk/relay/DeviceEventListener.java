/*
 * Declares the contract between the relay layer and a device-event consumer, and holds no behavior
 * of its own. Its members fall into three kinds: void on* callbacks that push events or values in,
 * set*Listener methods that register a listener object, and getters such as getInfo, readBytes,
 * getName and isReady that pull values out. Many callbacks come in pairs, such as onParam and
 * onParamAt, where the second form adds an int index or at argument so one implementation can
 * address more than one slot. Nothing here fixes the range of that index.
 */
package com.solvifen.swiss.sdk.relay;

import com.solvifen.swiss.device.DeviceInfo;
import com.solvifen.swiss.listener.BufferListener;
import com.solvifen.swiss.listener.ControlListener;
import com.solvifen.swiss.listener.DataListener;
import com.solvifen.swiss.listener.FlagIntListener;
import com.solvifen.swiss.listener.FlagListener;
import com.solvifen.swiss.listener.Frame;
import com.solvifen.swiss.listener.Message;
import com.solvifen.swiss.listener.Mode;
import com.solvifen.swiss.listener.PairListener;
import com.solvifen.swiss.listener.ProgressListener;
import com.solvifen.swiss.listener.RecordParams;
import com.solvifen.swiss.listener.Record;
import com.solvifen.swiss.listener.ResultListener;
import com.solvifen.swiss.setting.Stage;
import com.solvifen.swiss.listener.StateListener;
import com.solvifen.swiss.listener.Status;
import com.solvifen.swiss.listener.SwissErrorListener;
import com.solvifen.swiss.listener.Toggle;
import com.solvifen.swiss.listener.Update;
import com.solvifen.swiss.listener.ValueListener;
import com.solvifen.swiss.core.model.ActiveMode;
import com.solvifen.swiss.type.Param;
import com.solvifen.swiss.type.Setting;

/**
 * Every member is abstract, so an implementer must supply all of them, including the getters that
 * return arrays, strings, times and flags.
 */
public interface DeviceEventListener {

    void onUpdate(int total, int index);

    void onUpdateInfo(Update info);

    void onPair(int total, int index);

    void onPairAt(int total, int index, int paramAt);

    void onFlag(int state, boolean append);

    DeviceInfo getInfoModel();

    DeviceInfo getInfo(int index);

    void onParam(Param param);

    void onParamAt(Param params, int at);

    void onActiveMode(ActiveMode mode);

    void onActiveModeAt(ActiveMode params, int at);

    void onSetting(Setting setting);

    void onSettingAt(Setting setting, int at);

    void onError(int code);

    /**
     * Unlike the set*Listener methods, these take a ProgressListener together with the string
     * argument in one call rather than registering it separately.
     */
    void onNameProgress(String fileUrl, ProgressListener progressListener);

    void onNameProgressAt(String fileUrl, ProgressListener progressListener, int index);

    void onModeObject(Mode mode);

    void setErrorListener(SwissErrorListener errorListener);

    void setValueListener(ValueListener valueListener);

    void setPairListener(PairListener pairListener);

    void onMode(int mode);

    void onCode(int code);

    void onResult(int result);

    void setRecordParams(RecordParams recordParams);

    void setFlagIntListener(FlagIntListener flagIntListener);

    void setStateListener(StateListener stateListener);

    void onFrame(Frame frame);

    void onMessage(Message message);

    void onStageInfo(Stage stageInfo);

    void onClose();

    void onOpen();

    void setResultListener(ResultListener resultListener);

    void setDataListener(DataListener dataListener);

    void onRecord(Record record);

    void onStatus(Status status);

    void setFlagListener(FlagListener flagListener);

    /**
     * The only setter with an index, so buffer listeners can be registered per slot while the
     * other listeners are single.
     */
    void setBufferListenerAt(BufferListener bufferListener, int index);

    void onToggleInfo(Toggle info);

    void setControlListener(ControlListener controlListener);

    void onLevel(double level, int index);

    /**
     * onRange reports a position against a length as two longs, while onLength carries only the
     * length; long lets values go past the int range.
     */
    void onRange(long position, long length);

    void onLength(long length);

    void onStateChanged(boolean enable);

    void onParamClear(Param params, int id);

    void onToggle(boolean enable);

    void onParamSet(Param param);

    void onParamSetAt(Param param, int at);

    void onParamUpdate(Param param, int typeId);

    void onFinish();

    byte[] readBytes();

    byte[] readData(int type);

    String getName(int id);

    long getTime();

    long getDuration(int id);

    String getText(int id);

    boolean isActive();

    boolean isEnabled(int id);

    boolean isReady();

    void onReset();
}
