package com.torbelio.subtitle;

/**
 * Languages offered for online (Google) recognition, as "code:label". The part before ':' is the
 * recogniser's language code; the three lists hold the same codes in the same order, labelled for
 * the UI locale (zh-CN, zh-TW, other), so a picked index means the same language in each.
 */
public class SpeechLanguages {

    public static final String[] zhCnList = {
            "cmn-Hans-CN:普通话（中国大陆）",
            "cmn-Hant-TW:普通话（台湾）",
            "yue-Hant-HK:粤语（香港）",
            "en-US:英语（美国）",
            "en-GB:英语（英国）",
            "ja-JP:日语",
            "ko-KR:韩语",
            "fr-FR:法语",
            "de-DE:德语",
            "es-ES:西班牙语"
    };

    public static final String[] zhTwList = {
            "cmn-Hans-CN:普通話（中國大陸）",
            "cmn-Hant-TW:普通話（台灣）",
            "yue-Hant-HK:粵語（香港）",
            "en-US:英語（美國）",
            "en-GB:英語（英國）",
            "ja-JP:日語",
            "ko-KR:韓語",
            "fr-FR:法語",
            "de-DE:德語",
            "es-ES:西班牙語"
    };

    public static final String[] defaultList = {
            "cmn-Hans-CN:Mandarin (Mainland China)",
            "cmn-Hant-TW:Mandarin (Taiwan)",
            "yue-Hant-HK:Cantonese (Hong Kong)",
            "en-US:English (US)",
            "en-GB:English (UK)",
            "ja-JP:Japanese",
            "ko-KR:Korean",
            "fr-FR:French",
            "de-DE:German",
            "es-ES:Spanish"
    };

    // The same lists under the names ActAudioPlayer uses.
    public static final String[] ZH_CN = zhCnList;
    public static final String[] ZH_TW = zhTwList;
    public static final String[] EN_US = defaultList;
}
