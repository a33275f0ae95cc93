/*
 * Stand-in for the outside signing library's ISigner interface, which no registry serves:
 * only the setters that the project's signers implement.
 */
package com.adobe.ucf;

import java.io.File;
import java.security.PrivateKey;
import java.security.cert.Certificate;

public interface ISigner {
    void setPrivateKey(PrivateKey key);

    void setSignerCertificate(Certificate cert);

    void setCertificateChain(Certificate[] certchain);

    void setAlsoIncludeOldStyleTimestamp();

    void setTimestampURL(String url);

    void setOutput(File output);
}
