package com.calletro.util.exception;

public class APException extends RuntimeException {
    public APException(String message) {
        super(message);
    }

    /**
     * A request that got no usable answer: its HTTP code, or 0 when the connection failed.
     */
    public static class APConnectionException extends APException {
        public final int code;

        public APConnectionException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
