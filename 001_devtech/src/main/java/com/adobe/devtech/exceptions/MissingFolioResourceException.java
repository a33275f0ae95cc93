/*
 * Checked exception carrying an optional numeric error code; only the SignerError constructor sets
 * it, so an exception built from a message or a cause reports code 0.
 */
package com.adobe.devtech.exceptions;

public class MissingFolioResourceException extends Exception {
    private int code;

    public MissingFolioResourceException(String msg, Throwable t) {
        super(msg, t);
    }

    public MissingFolioResourceException(Throwable t) {
        super(t);
    }

    public MissingFolioResourceException(SignerError errorCode) {
        super(errorCode.getMsg());
        this.code = errorCode.getCode();
    }

    public int getCode() {
        return code;
    }
}
