/*
 * Holds the inputs an iOS binary signer needs and checks them before signing, leaving sign itself
 * to subclasses. These inputs are the application identifier and prefix, the Info.plist and
 * CodeResources hashes, the entitlements, the private key, and the signing certificate and chain.
 * Callers set them through the setters or loadSigningCert, then call prepareToSign. That method
 * merges the bundled Apple chain into signingChain and verifies that the required values are
 * present. It also checks that the certificate is current and issued by a chain member, and only
 * then sets the protected ready flag. The timestamp and output setters are unsupported and throw.
 */
package com.adobe.devtech.codesign.signers;

import com.adobe.devtech.exceptions.SignerInvalidInputException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Represents a basic iOS binary signer.
 * 
 */
abstract class AbstractIOSBinarySigner implements IOSBinarySigner {
    /** Resource path to the Apple chain */
    private static final String CHAIN_RESOURCE_PATH = "com/adobe/devtech/codesign/AppleChain.pem";

    /** Have we set all the correct parameters at this point or not */
    protected boolean ready;
    /** The application identifier */
    protected String applicationIdentifier;
    /** The application identifier prefix */
    protected String applicationIdentifierPrefix;
    /** The entitlements string */
    protected String entitlementsString;
    /** The Info.plist hash */
    protected byte[] hashInfoPlist;
    /** The hash of the CodeResources file */
    protected byte[] hashCodeResources;
    /** The Private Key */
    protected PrivateKey signingKey = null;
    /** The signing certificate */
    protected Certificate signingCert = null;
    /** The certificate chain used for signing */
    protected List<Certificate> signingChain = new ArrayList<Certificate>();
    
    /**
     * Loads the Apple chain and validates that all signing parameters are set
     * and that the signing certificate is valid and issued by the chain.
     */
    public void prepareToSign() throws IOException, CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException {
        // The chain is loaded first so that the empty-chain and issuer checks below see the
        // bundled certificates as well as any the caller supplied.
        loadCertificateChain();

        if (this.applicationIdentifier == null) {
            throw new IllegalStateException("Missing application identifier");
        }

        if (this.applicationIdentifierPrefix == null) {
            throw new IllegalStateException("Missing application identifier prefix");
        }
        
        if (this.hashCodeResources == null) {
            throw new IllegalStateException("Missing hash for CodeResources");
        }
        
        if (this.hashInfoPlist == null) {
            throw new IllegalStateException("Missing hash for Info.plist");
        }

        if (this.signingCert == null) {
            throw new IllegalStateException("Missing signing certificate");
        }

        if (this.signingKey == null) {
            throw new IllegalStateException("Missing signing private key");
        }

        if (this.signingChain.size() == 0) {
            throw new IllegalStateException("Empty certificate chain");
        }
        
        // Validate the signing certificate
        if (!(this.signingCert instanceof X509Certificate)) {
            throw new CertificateException("Only X509Certificates are supported");
        }
        
        X509Certificate signingCertX509 = (X509Certificate)this.signingCert;
        // Checks against the current time and throws CertificateExpiredException or
        // CertificateNotYetValidException. Callers can tell these apart from the plain
        // CertificateException thrown for an unknown issuer.
        signingCertX509.checkValidity(new Date());

        // Validate the signing certificate against the chain...
        boolean foundIssuer = false;

        X500Principal issuerX500 = signingCertX509.getIssuerX500Principal();
        // The issuer is matched by name only: the signing certificate's issuer DN must equal the
        // subject DN of some chain entry. Every chain entry is cast to X509Certificate, so any
        // other certificate type throws ClassCastException here.
        for (Certificate maybeIssuer : signingChain) {
            X500Principal nameX500 = ((X509Certificate)maybeIssuer).getSubjectX500Principal();
            if (issuerX500.equals(nameX500)) {
                foundIssuer = true;
                break;
            }
        }

        if (!foundIssuer) {
            throw new CertificateException("The signing certificate is not from the expected issuer");
        }
        
        // ready stays false if any check above throws, so it marks that the whole validation
        // sequence completed.
        this.ready = true;
    }

    @Override
    public void setPrivateKey(PrivateKey key) {
        this.signingKey = key;
    }

    @Override
    public void setSignerCertificate(Certificate cert) {
        this.signingCert = cert;
    }

    @Override
    public void setCertificateChain(Certificate[] certchain) {
        // The array is copied into a new ArrayList because Arrays.asList is fixed-size, and
        // loadSigningCert and loadCertificateChain later add to this list. Calling this after
        // loadSigningCert discards the signing certificate that call appended.
        this.signingChain = new ArrayList<Certificate>(Arrays.asList(certchain));
    }

    @Override
    public void setAlsoIncludeOldStyleTimestamp() {
        throw new UnsupportedOperationException("setAlsoIncludeOldStyleTimestamp() not supported");
    }

    @Override
    public void setTimestampURL(String url) {
        throw new UnsupportedOperationException("setTimestampURL() not supported");
    }

    @Override
    public void setOutput(File output) {
        throw new UnsupportedOperationException("setOutput() not supported");
    }

    @Override
    public void setHashInfoPlist(byte[] hashInfoPlist) {
        this.hashInfoPlist = hashInfoPlist;
    }

    @Override
    public void setHashCodeResources(byte[] hashCodeResources) {
        this.hashCodeResources = hashCodeResources;
    }

    @Override
    public void setApplicationIdentifier(String applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    @Override
    public void setApplicationIdentifierPrefix(String applicationIdentifierPrefix) {
        this.applicationIdentifierPrefix = applicationIdentifierPrefix;
    }

    @Override
    public void setEntitlementsString(String entitlements) {
        this.entitlementsString = entitlements;
    }

    @Override
    public void loadSigningCert(String certificatePath, char[] certificatePassword)
    throws KeyStoreException, FileNotFoundException, SignerInvalidInputException,
    IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        // The same password both opens the PKCS#12 store and recovers its private key.
        KeyStore keyStore = KeyStore.getInstance("pkcs12");
        FileInputStream keyStoreFile = null;
        try {
            keyStoreFile = new FileInputStream(certificatePath);
            keyStore.load(keyStoreFile, certificatePassword);
        } finally {
            if (keyStoreFile != null) {
                // The stream is closed right after load has read the store, and a failure to close
                // propagates to the caller.
                keyStoreFile.close();            
            }
            keyStoreFile = null;
        }

        // Pick off the certificate
        Enumeration<String> aliases = keyStore.aliases();
        String alias = null;
        // Every alias is scanned and the last one holding a key is kept, so with several key
        // entries the one the enumeration returns last wins.
        while (aliases.hasMoreElements()) {
            String keyAlias = aliases.nextElement();
            if (keyStore.isKeyEntry(keyAlias)) {
                alias = keyAlias;
            }
        }

        this.signingKey = (PrivateKey) keyStore.getKey(alias, certificatePassword);
        this.signingCert = keyStore.getCertificate(alias);
        // Appending the signing certificate means the chain is never empty after this call.
        this.signingChain.add(signingCert);
    }

    /**
     * Loads Apple chain and adds it to the certificate chain.
     * 
     * @throws java.io.IOException
     * @throws java.security.cert.CertificateException
     */
    private void loadCertificateChain() throws FileNotFoundException,
    CertificateException, IOException {
        InputStream chainStream = null;
        try {
            // The PEM file is read from the classpath through this class's loader, and
            // generateCertificates parses every certificate it contains.
            chainStream = this.getClass().getClassLoader().getResourceAsStream(CHAIN_RESOURCE_PATH);

            // Generate the certificate chain from the artifacts included.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certs = cf
                    .generateCertificates(chainStream);
            for (Certificate cert : certs) {
                // Certificate equality compares encoded bytes. Repeated prepareToSign calls, or a
                // bundled certificate that is already in the chain, therefore add no duplicates.
                if (!this.signingChain.contains(cert)) {
                    this.signingChain.add(cert);
                }
            }
        } finally {
            if (chainStream != null) {
                chainStream.close();
            }
            chainStream = null;
        }
    }
}
