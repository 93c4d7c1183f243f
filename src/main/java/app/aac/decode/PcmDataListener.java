/*
 * Callback contract for receiving raw PCM byte chunks between start and stop notifications.
 */
package app.aac.decode;

public interface PcmDataListener {

    void onStart();

    void onData(byte[] data);

    void onStop();

}
