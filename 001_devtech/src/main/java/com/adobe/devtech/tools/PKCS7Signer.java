package com.adobe.devtech.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;
import sun.security.x509.AlgorithmId;

/**
 * SignerInfo ::= SEQUENCE {
 *   version Version,
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   digestAlgorithm AlgorithmIdentifier,
 *   authenticatedAttributes [0] IMPLICIT Attributes OPTIONAL,
 *   digestEncryptionAlgorithm AlgorithmIdentifier,
 *   encryptedDigest OCTET STRING,
 *   unauthenticatedAttributes [1] IMPLICIT Attributes OPTIONAL
 * }
 */

public final class PKCS7Signer
{
    /**
     * Signs the given content and builds a PKCS#7 package holding the
     * signature and the certificate chain.
     *
     * @param toBeSigned The content to be signed.
     * @param privateKey The key to be used to create the PKCS#7 block.
     * @param sigalg The computer-readable name of the signature algorithm to be utilized.
     * @param certChain The certificate chain to be sent inside the PKCS#7 block.
     * @return byte array containing the PKCS#7 block.
     * @throws InvalidKeyException If the private key passed is invalid for the signature algorithm to be used.
     * @throws NoSuchAlgorithmException If the signature algorithm information passed is invalid.
     * @throws java.security.SignatureException If the passed content is invalid and can not be signed.
     * @throws java.security.cert.CertificateException If one of the certificates on the chain is invalid.
     * @throws java.io.IOException If an error happens while building the byte array.
     * @see java.security.Signature
     */
    public byte[] signPkcs7(final byte[] toBeSigned, final PrivateKey privateKey,
        final String sigalg, final X509Certificate[] certChain)
        throws InvalidKeyException, NoSuchAlgorithmException, SignatureException,
        CertificateException, IOException
    {
        // step 1: signature itself
        final byte[] signature = generateContentSignature(toBeSigned, sigalg, privateKey);
        // step 2: build PKCS#7 block
        return generatePkcs7Block(signature, sigalg, certChain);
    }

    byte[] generateContentSignature(final byte[] toBeSigned, final String sigalg,
        final PrivateKey privateKey)
        throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
    {
        final Signature sig = Signature.getInstance(sigalg);
        sig.initSign(privateKey);
        sig.update(toBeSigned);
        return sig.sign();
    }

    byte[] generatePkcs7Block(final byte[] signature, final String sigalg,
            final X509Certificate[] certChain)
        throws NoSuchAlgorithmException, IOException, CertificateException
    {
        final AlgorithmId digestAlgorithm = AlgorithmId.get(
                getDigestAlgorithmFromSignatureAlgorithm(sigalg));
        final AlgorithmId signAlgorithm = AlgorithmId.get(
                getEncryptionAlgorithmFromSignatureAlgorithm(sigalg));
        final IssuerAndSerial issuerAndSerial = new IssuerAndSerial(certChain[0]);
        final SignerInfo signerInfo = new SignerInfo(issuerAndSerial.getIssuer(), 
            issuerAndSerial.getSerialNumber(), digestAlgorithm,
            signAlgorithm, signature);
        final PKCS7 block = new PKCS7(
                new AlgorithmId[] { digestAlgorithm },
                new ContentInfo(ContentInfo.DATA_OID, null), // detached
                certChain,
                new SignerInfo[] { signerInfo }
                );
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        block.encodeSignedData(output);
        return output.toByteArray();
    }

    /**
     * The signature algorithm name is expected to be the concatenation
     * of the digest algorithm identifier, followed by "with", followed
     * by the encryption algorithm name.
     *
     * @param signatureAlgorithm Computer readable signature algorithm name (see Signature type)
     * @return Digest algorithm name to be used
     */
    String getDigestAlgorithmFromSignatureAlgorithm(final String signatureAlgorithm)
    {
        return signatureAlgorithm.substring(0, signatureAlgorithm.indexOf("with"));
    }

    /**
     * The signature algorithm name is expected to be the concatenation
     * of the digest algorithm identifier, followed by "with", followed
     * by the encryption algorithm name.
     *
     * @param signatureAlgorithm Computer readable signature algorithm name (see Signature type)
     * @return Encryption algorithm name to be used
     */
    String getEncryptionAlgorithmFromSignatureAlgorithm(final String signatureAlgorithm)
    {
        return signatureAlgorithm.substring(signatureAlgorithm.indexOf("with") + 4);
    }
}
