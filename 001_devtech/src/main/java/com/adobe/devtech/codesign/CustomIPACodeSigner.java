/*
 * Collects what an iOS binary signature needs and passes it to an IOSBinarySigner created for the
 * executable. Callers load the certificate and set the provisioning profile, from which the app
 * identifier prefix is parsed. They also set the app identifier and entitlements, and feed
 * Info.plist and CodeResources bytes into two SHA-1 digests. They then call prepareToSign and
 * signBinary, in that order. prepareToSign is where the digests, identifiers and entitlements held
 * here are handed to the binary signer, so changing them afterwards does not reach it.
 */
package com.adobe.devtech.codesign;

import com.adobe.air.InvalidInputException;
import com.adobe.devtech.codesign.signers.IOSBinarySigner;
import com.adobe.devtech.codesign.signers.IOSBinarySignerFactory;
import com.adobe.devtech.exceptions.SignerErrorCodes;
import com.adobe.devtech.exceptions.SignerInvalidInputException;
import com.adobe.ucf.CodeSigner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomIPACodeSigner extends CodeSigner {

  private static final Logger LOG = LoggerFactory.getLogger(CustomIPACodeSigner.class);

  private IOSBinarySigner binarySigner;
  private File unsignedBinaryFile;

    private String m_appIdentifierPrefix;
    private String m_appIdentifier;
    private String m_entitlementsString;

    private MessageDigest m_infoPlistDigest;
    private MessageDigest m_codeResourcesDigest;

    public CustomIPACodeSigner(File unsignedBinaryFile) {
    	super();
    	// The template is looked up first by absolute resource path. Any Throwable, not only a
    	// missing resource, falls back to the bare file name.
    	try {
    		m_fileInfoFormat = new MessageFormat(readStringFromResource("/com/adobe/devtech/codesign/CodeResourcesInfo.template"));
        } catch (Throwable t) {
        	m_fileInfoFormat = new MessageFormat(readStringFromResource("CodeResourcesInfo.template"));
        }

    	try {
    		// SHA-1 is an algorithm every Java platform must provide, so the catch below is not
    		// expected to run. Separate instances keep the shared, Info.plist and CodeResources
    		// hashes apart.
    		m_sharedDigest = MessageDigest.getInstance("SHA-1");
    		m_infoPlistDigest = MessageDigest.getInstance("SHA-1");
    		m_codeResourcesDigest = MessageDigest.getInstance("SHA-1");
    	} catch (NoSuchAlgorithmException anae) {
    		assert false;
    	}
    	this.unsignedBinaryFile = unsignedBinaryFile;
    	// The signer is created once per instance for this file. The certificate, key and chain
    	// setters below all forward to it.
    	binarySigner = IOSBinarySignerFactory.getInstance().createIOSBinarySigner(unsignedBinaryFile);
    }

    public void setCertificateChain(Certificate[] certchain) throws CertificateException {
    	binarySigner.setCertificateChain(certchain);
    }

    public void setPrivateKey(PrivateKey key) {
    	binarySigner.setPrivateKey(key);
    }

    public void setSignerCertificate(Certificate cert) throws CertificateException {
    	binarySigner.setSignerCertificate(cert);
    }

    public void setTimestampURL(String url) {
    }


	public void setEntitlementsString(String entitlementsString){
         m_entitlementsString = entitlementsString;
    }

    public String getSignatureXML() throws GeneralSecurityException, IOException {
    	MessageFormat codeResourcesFormat = null;
    	try {
    		codeResourcesFormat = new MessageFormat(readStringFromResource("/com/adobe/devtech/codesign/CodeResources.template"));
        } catch (Throwable t) {
        	codeResourcesFormat = new MessageFormat(readStringFromResource("CodeResources.template"));
        }
        // The CodeResources template has the inherited package manifest as its single argument.
        // The template is re-read on every call, with the same fallback as the constructor.
        return codeResourcesFormat.format(new Object[] { m_packageManifest });
    }

    public void setMobileProvisioningProfile(File mobileProvisioningProfile) throws InvalidInputException {

    	// The parsed prefix doubles as the "profile already set" flag, so a second call throws
    	// even if it names the same profile.
    	if (m_appIdentifierPrefix != null) {
    	      throw new InvalidInputException("Signing Error: mobile provisioning profile already specified.");
    	    }
    	m_appIdentifierPrefix = getAppIdentifierPrefix(mobileProvisioningProfile);
    }

    public void setAppIdentifier(String appIdentifier){
    	 m_appIdentifier = appIdentifier;
    }

    public File getMachoFile() {
    	return unsignedBinaryFile;
    }

	public void prepareToSign() throws InvalidInputException {
		// A provisioning profile must have been set first; the app identifier and entitlements may
		// still be null when passed on.
		if (m_appIdentifierPrefix == null){
			throw new SignerInvalidInputException(
					SignerErrorCodes.MISSING_MOBILEPROVISION.withMsg(
	      			"Signing Error: mobile provisioning profile not specified."));
		}
		// Hand the Info.plist and CodeResources digests to the binary signer.
	    binarySigner.setHashInfoPlist( m_infoPlistDigest.digest() );
	    // digest() returns the hash and resets the digest, so every update call must come before
	    // this. A second prepareToSign would pass the hash of empty input.
	    binarySigner.setHashCodeResources( m_codeResourcesDigest.digest() );
		binarySigner.setEntitlementsString(m_entitlementsString);

		binarySigner.setApplicationIdentifier(m_appIdentifier);
		binarySigner.setApplicationIdentifierPrefix(m_appIdentifierPrefix);
		try {
			binarySigner.prepareToSign();
		} catch (Exception e) {
			throw new SignerInvalidInputException(SignerErrorCodes.INVALID_CERTIFICATE.withMsg(e.getMessage()));
		}
	}

	public void loadSigningCerts(String certificatePath, char[] certificatePassword)
	throws Exception {
		try {
			binarySigner.loadSigningCert(certificatePath, certificatePassword);
		} catch (Exception e) {
			throw new SignerInvalidInputException(SignerErrorCodes.CANNOT_ACCESS_CERTIFICATE.withMsg(e.getMessage()));
		}
	}

	public byte[] sign() throws InvalidKeyException, NoSuchAlgorithmException {
		return null;
	}

	/**
	 * Passes the executable to the binary signer. The method returns null, and
	 * IPAOutputHelper.execute ignores the result.
	 */
	public byte[] signBinary() throws IOException, GeneralSecurityException {
		binarySigner.sign(unsignedBinaryFile);
		return null;
	}

	/**
	 * Only the first numBytes of the array are hashed. Calls accumulate until prepareToSign reads
	 * the digest.
	 */
	public void updateInfoPlistDigest(byte[] bytes, int numBytes) {
		 m_infoPlistDigest.update(bytes, 0, numBytes);
	}

	public void updateCodeResourcesDigest(byte[] bytes, int numBytes) {
		 m_codeResourcesDigest.update(bytes, 0, numBytes);
	}

	/**
	 * Scans the profile as whitespace-separated tokens for the exact token
	 * <key>ApplicationIdentifierPrefix</key>. The next token must be <array>, and the prefix is
	 * taken from the token after that. For example, <string>AB12CD</string> splits on < and > into
	 * "", "string", "AB12CD" and "/string", so index 2 gives AB12CD. Reaching the end of the file
	 * without the key throws INVALID_MOBILEPROVISION.
	 */
	private String getAppIdentifierPrefix(File mobileProvisioningProfile) throws InvalidInputException{
		try (Scanner s = new Scanner(new BufferedReader(new FileReader(mobileProvisioningProfile)))) {
		    while(true){
		        if(s.hasNext()){
		            if(s.next().equals("<key>ApplicationIdentifierPrefix</key>")){
		                if(!s.next().equals("<array>"))
		                    throw new SignerInvalidInputException(SignerErrorCodes.INVALID_MOBILEPROVISION.withMsg(
		                                "Malformed provisioning profile: unexpected token after ApplicationIdentifierPrefix."));
		                String[] prefix = s.next().split("<|>");
		                s.close();
		                return prefix[2];
		            }
		        }
		        else
		        {
		            throw new SignerInvalidInputException(SignerErrorCodes.INVALID_MOBILEPROVISION.withMsg(
		                        "Malformed provisioning profile: ApplicationIdentifierPrefix not found."));
		        }
		    }
		}
		catch (IOException ie) {
			// Failures to open or read the profile file are reported as
			// CANNOT_ACCESS_MOBILEPROVISION.
			throw new SignerInvalidInputException(SignerErrorCodes.CANNOT_ACCESS_MOBILEPROVISION.withMsg(
	                    "Unable to open mobile provisioning profile."));
		}

	}

}
