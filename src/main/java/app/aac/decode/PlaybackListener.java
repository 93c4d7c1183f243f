/*
 * Player callbacks: elapsed milliseconds after each decoded chunk, then one completion notice.
 */
package app.aac.decode;

public interface PlaybackListener {

    void onProgress(long progress);

    void onCompletion(boolean success);

}
