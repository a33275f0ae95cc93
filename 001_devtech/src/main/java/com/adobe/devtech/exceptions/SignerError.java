package com.adobe.devtech.exceptions;

/**
 * An error code and its message: a SignerErrorCodes constant, or the one that
 * SignerErrorCodes.withMsg returns with a message of its own.
 */
public interface SignerError {
    int getCode();

    String getMsg();
}
