/*
 * Holds fixed audio settings as interface constants; the player uses SAMPLE_RATE and CHANNEL_MASK
 * as its default output rate of 48000 Hz and its stereo channel setting.
 */
package app.aac.decode;

import android.media.AudioFormat;

public interface AacConstants {

    String MIME_TYPE = "audio/mp4a-latm";
    int CHANNEL_MASK = AudioFormat.CHANNEL_IN_STEREO;
    int SAMPLE_RATE = 48000;
    int BIT_RATE = 128000;
    int CHANNEL_COUNT = 2;

    int TIMEOUT_US = 10000;
    int MAX_INPUT_SIZE = 2048;
    byte PROFILE_AAC_LC = 18;
    int CHANNEL_MASK_STEREO = AudioFormat.CHANNEL_OUT_STEREO;
    byte CONFIG_BYTE = 18;
    int SAMPLE_RATE_INDEX = 11;
    int AOT_PROFILE = 2; // AAC LC
    int PROFILE_LC = AOT_PROFILE;
    int AAC_PROFILE = AOT_PROFILE;
}
