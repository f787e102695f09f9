/*
 * Subclass of telterioException built from a message alone, so its extra string stays null.
 */
package com.telterio.d3.exception;

public class telterioAesException extends telterioException {
    private static final long serialVersionUID = 1L;

    public telterioAesException(String msg) {
        super(msg);
    }
}
