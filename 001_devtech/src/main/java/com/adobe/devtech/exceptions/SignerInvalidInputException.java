/*
 * Input-error exception whose message and numeric code are both taken from a SignerError when it
 * is constructed.
 */
package com.adobe.devtech.exceptions;

import com.adobe.air.InvalidInputException;

public class SignerInvalidInputException extends InvalidInputException {
    private int code;

    public SignerInvalidInputException(SignerError errorCode) {
        super(errorCode.getMsg());
        this.code = errorCode.getCode();
    }

    public int getCode() {
        return code;
    }
}
