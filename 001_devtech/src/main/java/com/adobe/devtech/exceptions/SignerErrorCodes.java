/*
 * Fixed catalogue of signer errors numbered 101 to 109, each pairing a code with a default message
 * and implementing SignerError so exceptions can copy both.
 */
package com.adobe.devtech.exceptions;

public enum SignerErrorCodes implements SignerError {

    RESTRICTED_FOLIO_NAME(101, "Folio is using a name reserved for internal purposes"),
    MISSING_FOLIO_RESOURCES(102, "The provided folio is missing resources"),
    MISSING_CERTIFICATE(103, "Missing certificate file"),
    MISSING_MOBILEPROVISION(104, "Missing mobileprovision file"),
    INVALID_CERTIFICATE(105, "The provided certificate file is invalid"),
    INVALID_MOBILEPROVISION(106, "The provided mobileprovision file is invalid"),
    CANNOT_ACCESS_CERTIFICATE(107, "Cannot access the certificate file"),
    CANNOT_ACCESS_MOBILEPROVISION(108, "Cannot access the mobileprovision file"),
    EMPTY_PASSWORD(109, "The certificate password is empty");

    private final int code;
    private final String msg;

    private SignerErrorCodes(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Builds a new SignerError that keeps this constant's code but swaps in the given message,
     * e.g. CANNOT_ACCESS_CERTIFICATE.withMsg(e.getMessage()) yields code 107 with the cause's
     * text, while the constant keeps its default message.
     */
    public SignerError withMsg(final String msg) {
        return new SignerError() {
            public int getCode() {
                return code;
            }

            public String getMsg() {
                return msg;
            }
        };
    }
}
