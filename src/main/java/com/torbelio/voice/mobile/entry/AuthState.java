/*
 * Maps numeric authorization status codes to named states: getValue turns a state into its code
 * and valueOf(int) turns a code back into a state.
 */
package com.torbelio.voice.mobile.entry;

// 设备认证返回状态
public enum  AuthState {

    SUCCESS(0),
    FAILED(1),
    AUTH_INVAVILABLE(2),
    AUTHING(3),     // 认证中
    AUTH_SUCCESS(4),    // 认证成功
    AUTH_FAILED(5), // 认证失败

    PHONE_NUM_ERROR(8),     // 手机号有误
    CHECKED_ERROR(9),
    CODE_ERROR(10),         // 验证码错误
    REPEAT_ERROR(11),
    TIME_OUT_ERROR(12),     // 超时认证
    BLACK_ERROR(13),        // 黑名单
    MCC_ERROR(14);  // 地区区号错误

    /**
     * Codes run 0 to 5 and 8 to 14; no constant uses 6 or 7.
     */
    int value;

    AuthState(int s) {
        this.value = s;
    }

    public int getValue() {
        return value;
    }

    // 未知的值按 SUCCESS 处理
    public AuthState valueOf(int value) {

        // Called on any constant, the result depends only on the argument: valueOf(9) gives
        // CHECKED_ERROR, and an unmatched code such as 7 reaches default.
        AuthState state = SUCCESS;
        switch (value) {
            case 0:
                state = SUCCESS;
                break;
            case 1:
                state = FAILED;
                break;
            case 8:
                state = PHONE_NUM_ERROR;
                break;
            case 9:
                state = CHECKED_ERROR;
                break;
            case 10:
                state = CODE_ERROR;
                break;
            case 11:
                state = REPEAT_ERROR;
                break;
            case 12:
                state = TIME_OUT_ERROR;
                break;
            case 13:
                state = BLACK_ERROR;
                break;
            case 14:
                state = MCC_ERROR;
                break;
            default:
                state = SUCCESS;
                break;
        }
        return state;
    }
}
