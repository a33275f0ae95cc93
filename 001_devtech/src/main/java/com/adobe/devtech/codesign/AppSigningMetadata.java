/*
 * Holds the inputs one signing run needs, as built in Signer.sign and read by IPAOutputHelper: the
 * executable, the bundle identifier, the provisioning profile, the certificate path and password,
 * and an optional folio. Values are set once in the constructor and are only read afterwards.
 */
package com.adobe.devtech.codesign;

import java.io.File;

public class AppSigningMetadata {

    private File mobileProvision;
    private String appIdentifier;
    private File executable;
    private String certificatePath;
    private char[] certificatePassword;
    private File folio;

    public AppSigningMetadata(File executable, String appIdentifier, File mobileProvisionFile,
            String certificatePath, char[] certificatePassword, File folio) {
        super();
        this.mobileProvision = mobileProvisionFile;
        this.appIdentifier = appIdentifier;
        this.executable = executable;
        this.certificatePath = certificatePath;
        this.certificatePassword = certificatePassword;
        this.folio = folio;
    }

    public File getMobileProvision() {
        return mobileProvision;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public File getExecutable() {
        return executable;
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    /**
     * Returns the same array the constructor stored, so changes a caller makes to it show up here.
     */
    public char[] getCertificatePassword() {
        return certificatePassword;
    }

    public File getFolio() {
        return folio;
    }
}
