/*
 * Contract for waveform views: prepare with the audio format, feed PCM through writeAudio, then
 * reset.
 */
package com.solvifen.peldetia.views;

public interface WaveFormSink {
    void prepare(int sampleRateInHz, int channelCount);
    void writeAudio(byte[] audioData);
    void setShowTimeProgress(boolean showTimeProgress);
    void setTimerListener(TimerListener updateTimeListener);

    int getIndex();
    void reset();
    interface TimerListener{
        void onTick();
    }
}
