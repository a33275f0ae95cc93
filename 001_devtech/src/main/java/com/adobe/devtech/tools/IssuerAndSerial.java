package com.adobe.devtech.tools;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import sun.security.x509.X500Name;
import sun.security.x509.X509CertInfo;

/**
 * This helper class will store the Issuer and serial number
 * extracted from an X509Certificate for use in the
 * signer information of PKCS#7 packages.
 */
class IssuerAndSerial
{
    private X500Name issuer;
    private final BigInteger serialNumber;

    IssuerAndSerial(final X509Certificate cert)
        throws CertificateException, IOException
    {
        final Principal certIssuer = cert.getIssuerDN();
        if (issuer instanceof X500Name)
        // CASE 1: X500Name issuer
        {
            issuer = (X500Name)certIssuer;
        }
        else
        // CASE 2: Sun X509Name issuer
        {
            // issuer is Sun X509Name, then we need to write out the TBSCertificate portion,
            // then read it back in and reconstitute as X500Name
            final X509CertInfo certInfo = new X509CertInfo(cert.getTBSCertificate());
            this.issuer = (X500Name)certInfo.get(getIssuerNameKey());
        }

        //Get the serial number
        this.serialNumber = cert.getSerialNumber();
    }

    public X500Name getIssuer()
    {
        return issuer;
    }

    public BigInteger getSerialNumber()
    {
        return serialNumber;
    }

    private String getIssuerNameKey(){
        return "issuer.dname";
    }
}
