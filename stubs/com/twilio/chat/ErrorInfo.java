// Stand-in for Twilio Chat's ErrorInfo: the error a call of the in-memory chat service fails with.
package com.twilio.chat;

public class ErrorInfo {
    private final int code;
    private final int status;
    private final String message;

    ErrorInfo(int code, int status, String message) {
        this.code = code;
        this.status = status;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorInfo(code=" + code + ", status=" + status + ", message=" + message + ")";
    }
}
