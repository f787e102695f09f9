/*
 * Checked exception that holds a message and an optional extra string. getExtra returns that
 * string, or null when the one-argument constructor was used.
 */
package com.telterio.d3.exception;

public class telterioException extends Exception {
    private static final long serialVersionUID = 1L;
    private String mExtra;

    public telterioException(String msg) {
        super(msg);
    }

    public telterioException(String msg, String extra) {
        super(msg);
        this.mExtra = extra;
    }

    public String getExtra() {
        return this.mExtra;
    }
}
