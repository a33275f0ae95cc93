/*
 * Stand-in for the outside signing library's CodeSigner base class, which no registry serves:
 * the fields its subclass fills and a reader of classpath resources as text.
 */
package com.adobe.ucf;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.MessageDigest;
import java.text.MessageFormat;

public class CodeSigner {
    protected MessageFormat m_fileInfoFormat;
    protected MessageDigest m_sharedDigest;
    protected String m_packageManifest = "";

    protected String readStringFromResource(String resourcePath) {
        InputStream is = getClass().getResourceAsStream(resourcePath);
        if (is == null) {
            throw new IllegalArgumentException("Missing resource " + resourcePath);
        }
        try (is) {
            return UCF.stringFromInputStream(is);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
