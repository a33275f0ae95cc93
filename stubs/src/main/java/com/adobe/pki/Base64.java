/*
 * Stand-in for the outside signing library's Base64 helper, which no registry serves;
 * hands the work on to java.util.Base64.
 */
package com.adobe.pki;

public class Base64 {
    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }
}
