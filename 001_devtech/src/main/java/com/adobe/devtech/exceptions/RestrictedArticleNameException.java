/*
 * Checked exception with the same shape: the SignerError constructor copies that error's message
 * and code, while the message or cause constructors leave getCode at 0.
 */
package com.adobe.devtech.exceptions;

public class RestrictedArticleNameException extends Exception {
    private int code;

    public RestrictedArticleNameException(String msg, Throwable t) {
        super(msg, t);
    }

    public RestrictedArticleNameException(Throwable t) {
        super(t);
    }

    public RestrictedArticleNameException(SignerError errorCode) {
        super(errorCode.getMsg());
        this.code = errorCode.getCode();
    }

    public int getCode() {
        return code;
    }
}
