package com.torbelio.voice.config;

public class AppConfig {

    public static final int STATE_OPEN = 1;
    public static final int STATE_CLOSE = 0;

    public static final String FAQ_URL = "https://sdk.vendor.example/faq.html";
    public static final String AGREEMENT_BASE_URL = "https://sdk.vendor.example/agreement.html";
    public static final String PRIVACY_POLICY_URL = "https://sdk.vendor.example/privacy.html";

    /**
     * The scene presets of a device. The name (toString) is what the scene preferences store.
     */
    public enum SceneMode {
        FIRST_MODE,
        SECOND_MODE,
        THIRD_MODE,
        FOURTH_MODE
    }

    /**
     * What a double press on the mike does. The value is the index into
     * ParamterUtils.remoteControl; SWITCH_BGM (1) is sent to the device as PLAYPAUSE_EVENT.
     */
    public enum SwitchType {
        SWITCH_BGM(1);

        private final int value;

        SwitchType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
