/*
 * Unchecked exception that can carry an integer error code along with its message and optional
 * cause. Only the two constructors that take a code set it; the others leave -1.
 */
package com.solvifen.swiss.error;

public class SwissException extends RuntimeException {

    /**
     * Defaults to -1 if no value is passed to the constructor.
     */
    private int errorCode = -1;

    public SwissException(int errorCode, String message) {
        super(message);
        // Goes through the private setter, the only place errorCode is written after its initial
        // value.
        this.setErrorCode(errorCode);
    }

    public SwissException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.setErrorCode(errorCode);
    }

    public SwissException(String message) {
        super(message);
    }

    public SwissException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    private String decorateMessage(String message) {
        if (this.errorCode > 0) {
            message = "error code:" + errorCode + " " + message;
        }
        return message;
    }

    private void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
