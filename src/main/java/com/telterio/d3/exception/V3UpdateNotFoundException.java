/*
 * Checked exception, made with or without a message, that adds no state of its own.
 */
package com.telterio.d3.exception;

public class V3UpdateNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;
    public V3UpdateNotFoundException() {}
    public V3UpdateNotFoundException(String msg) {
        super(msg);
    }
}
