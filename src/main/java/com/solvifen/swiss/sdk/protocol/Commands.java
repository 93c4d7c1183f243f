/*
 * Frame-kind opcodes as enums that carry their byte value: 0xF0 for firmware-transfer frames and
 * 0xF1 for the serial-number authentication answer.
 */
package com.solvifen.swiss.sdk.protocol;

public final class Commands {
    private Commands() {
    }

    public enum Opcode {
        BLUETOOTH_OTA(0xF0);

        private final int code;

        Opcode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public enum AuthOpcode {
        SN_AUTH_RESPONSE(0xF1);

        private final int code;

        AuthOpcode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
