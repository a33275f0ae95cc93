package com.adobe.devtech.codesign.signers;

import com.adobe.ucf.ISigner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

public interface IOSBinarySigner extends ISigner
{

	/**
	 * Perform the initializations necessary to sign the application.
	 * 
	 * @throws IOException			if there is a problem reading the required resources
	 * @throws CertificateNotYetValidException if the certificate is not yet valid
	 * @throws CertificateExpiredException if the certificate is expired
	 * @throws GeneralSecurityException if the certificate or its chain cannot be validated
	 */
	public abstract void prepareToSign() throws IOException,
			CertificateNotYetValidException, CertificateExpiredException,
			GeneralSecurityException;

	/**
	 * Generate a detached signature for the specified file.
	 * 
	 * @param binaryToSign the mach-o binary to sign
	 * @throws IOException unable to open/write file
	 * @throws CertificateNotYetValidException certificate isn't valid yet
	 * @throws CertificateExpiredException certificate is expired
	 * @throws GeneralSecurityException general security exception
	 */
	void sign(File binaryToSign)
	    throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException;

	void setHashInfoPlist(byte[] hashInfoPlist);

	void setHashCodeResources(byte[] hashCodeResources);

	void setEntitlementsString(String entitlements);

	void setApplicationIdentifier(String applicationIdentifier);

	void setApplicationIdentifierPrefix(String applicationIdentifierPrefix);

    /**
     * Loads the signing certificate and private key from a PKCS#12 file.
     * 
     * @throws KeyStoreException
     *             key store exception when dealing with the key store
     * @throws FileNotFoundException
     *             if the configured cert file does not exist
     * @throws IOException
     *             if there's an exception loading the cert file
     * @throws NoSuchAlgorithmException
     *             unsupported algorithm
     * @throws CertificateException
     *             if not able to find algorithm or bad certificate type
     * @throws UnrecoverableKeyException
     *             key is unrecoverable via key store
     */
    void loadSigningCert(String certificatePath, char[] certificatePassword)
        throws KeyStoreException, FileNotFoundException, IOException,
        NoSuchAlgorithmException, CertificateException,
        UnrecoverableKeyException;
}
