/*
 * Signs a zip with the JAR signature scheme in one pass. It loads a private key and its chain from
 * a keystore, rebuilds the manifest with a fresh digest of each entry that is neither a directory
 * nor a signature file, and derives the signature file from the exact manifest bytes. PKCS7Signer
 * then signs that file, and a new zip is written with the manifest, the .SF and the signature
 * block first, followed by the old entries minus any earlier signature files. Failures anywhere in
 * sign are caught, logged and turned into a null result.
 */
package com.adobe.devtech.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs an APK or JAR with the JAR signature scheme: a manifest holding a digest of each entry,
 * a signature file holding digests of the manifest and of its sections, and a PKCS#7 block
 * signing the signature file.
 */
public final class JarSigner {
	private static final Logger LOG = LoggerFactory.getLogger(JarSigner.class);
	/**
	 * Base name shared by the written .SF file and the signature block; the block's extension is
	 * chosen from the key algorithm.
	 */
	private static final String SIGNATURE_NAME = "META-INF/CERT";
	/**
	 * A blank line in the CRLF line endings that Manifest.write produces; it closes the main
	 * section and each named section, and signatureFile splits on it.
	 */
	private static final String SECTION_END = "\r\n\r\n";

	private JarSigner() {
	}

	/**
	 * @return the signed file, or null when signing failed (the reason is logged)
	 */
	public static File sign(File unsigned, File signed, String keystoreType, String keystorePath,
	    char[] keystorePassword, String signAlgorithm, String privateKeyAlias, char[] privateKeyPassword) {
		try {
			final KeyStore keyStore = KeyStore.getInstance(keystoreType);
			try (InputStream in = new FileInputStream(keystorePath)) {
				keyStore.load(in, keystorePassword);
			}
			String alias = privateKeyAlias;
			// With no alias given, the first alias holding a key entry is used, in the order the
			// keystore lists its aliases.
			if (alias == null) {
				for (String candidate : Collections.list(keyStore.aliases())) {
					if (keyStore.isKeyEntry(candidate)) {
						alias = candidate;
						break;
					}
				}
			}
			// A null key password falls back to the keystore password; a wrong one makes load or
			// getKey throw, which ends in the catch below.
			final PrivateKey key = (PrivateKey) keyStore.getKey(alias,
			    privateKeyPassword != null ? privateKeyPassword : keystorePassword);
			final Certificate[] chain = keyStore.getCertificateChain(alias);
			// getKey and getCertificateChain give null for an alias without such an entry; the
			// exception thrown here is caught below, so the caller sees null.
			if (key == null || chain == null) {
				throw new IllegalArgumentException("No private key entry " + alias + " in " + keystorePath);
			}
			// copyOf with a target array type throws ArrayStoreException if any certificate in the
			// chain is not X.509.
			final X509Certificate[] certChain = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
			final PKCS7Signer pkcs7Signer = new PKCS7Signer();
			// toDigestName turns a name such as SHA256 into SHA-256, the form MessageDigest
			// accepts and the attribute names below carry.
			final String digestAlgorithm = toDigestName(pkcs7Signer.getDigestAlgorithmFromSignatureAlgorithm(signAlgorithm));
			// For example SHA-256-Digest, used both for entry digests in the manifest and for
			// section digests in the signature file.
			final Attributes.Name digestName = new Attributes.Name(digestAlgorithm + "-Digest");

			try (ZipFile zip = new ZipFile(unsigned)) {
				final Manifest manifest = readManifest(zip);
				// Named sections are dropped so that no entry names or digests from an earlier
				// signing remain; the main attributes of an existing manifest are kept.
				manifest.getEntries().clear();
				for (ZipEntry entry : Collections.list(zip.entries())) {
					// Directories carry no data, and signature files cannot be digested into the
					// manifest they belong to, so neither gets a section.
					if (!entry.isDirectory() && !isSignatureEntry(entry.getName())) {
						final Attributes attributes = new Attributes();
						try (InputStream in = zip.getInputStream(entry)) {
							attributes.put(digestName, encodedDigest(in.readAllBytes(), digestAlgorithm));
						}
						manifest.getEntries().put(entry.getName(), attributes);
					}
				}
				// The manifest is written once and the same bytes are both digested and stored, so
				// the digests in the signature file match what lands in the zip.
				final ByteArrayOutputStream manifestStream = new ByteArrayOutputStream();
				manifest.write(manifestStream);
				final byte[] manifestBytes = manifestStream.toByteArray();
				final byte[] signatureFile = signatureFile(manifest, manifestBytes, digestAlgorithm, digestName);
				final byte[] block = pkcs7Signer.signPkcs7(signatureFile, key, signAlgorithm, certChain);
				// RSA and DSA keys give .RSA and .DSA; any other key algorithm gets .EC.
				final String blockName = SIGNATURE_NAME + "." + ("RSA".equals(key.getAlgorithm()) ? "RSA"
				    : "DSA".equals(key.getAlgorithm()) ? "DSA" : "EC");

				// The signature entries go first and the old manifest and signature files are
				// skipped below, so no name is written twice, which ZipOutputStream would reject.
				try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(signed))) {
					writeEntry(out, JarFile.MANIFEST_NAME, manifestBytes);
					writeEntry(out, SIGNATURE_NAME + ".SF", signatureFile);
					writeEntry(out, blockName, block);
					// Unlike the digest loop, this copies directory entries too.
					for (ZipEntry entry : Collections.list(zip.entries())) {
						if (!isSignatureEntry(entry.getName())) {
							try (InputStream in = zip.getInputStream(entry)) {
								writeEntry(out, entry.getName(), in.readAllBytes());
							}
						}
					}
				}
			}
			return signed;
		} catch (final Exception e) {
			// Only the exception's text is logged; callers learn of the failure from the null
			// result.
			LOG.error("Signing " + unsigned + " failed: " + e);
			return null;
		}
	}

	private static Manifest readManifest(ZipFile zip) throws IOException {
		final ZipEntry entry = zip.getEntry(JarFile.MANIFEST_NAME);
		if (entry == null) {
			final Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			return manifest;
		}
		try (InputStream in = zip.getInputStream(entry)) {
			return new Manifest(in);
		}
	}

	/**
	 * The signature file: a digest of the whole manifest, then one of each manifest section,
	 * which Manifest.write puts out in the order of its entries.
	 */
	private static byte[] signatureFile(Manifest manifest, byte[] manifestBytes, String digestAlgorithm,
	    Attributes.Name digestName) throws Exception {
		// Built as a Manifest so the signature file uses the same section format as the manifest
		// it describes.
		final Manifest sf = new Manifest();
		sf.getMainAttributes().put(Attributes.Name.SIGNATURE_VERSION, "1.0");
		sf.getMainAttributes().putValue(digestAlgorithm + "-Digest-Manifest", encodedDigest(manifestBytes, digestAlgorithm));
		final String text = new String(manifestBytes, StandardCharsets.UTF_8);
		// start skips the main section. For "Manifest-Version: 1.0\r\n\r\nName:
		// a.txt\r\nSHA-256-Digest: x\r\n\r\n", start lands on "Name", and the first end falls just
		// past the final blank line.
		int start = text.indexOf(SECTION_END) + SECTION_END.length();
		for (String name : manifest.getEntries().keySet()) {
			// Each section digest covers the section's text up to and including the blank line
			// that closes it, and sections are paired with names in key order.
			final int end = text.indexOf(SECTION_END, start) + SECTION_END.length();
			final Attributes attributes = new Attributes();
			// The manifest bytes are UTF-8, so decoding, cutting by char index and re-encoding
			// gives back the exact bytes of the section.
			attributes.put(digestName, encodedDigest(text.substring(start, end).getBytes(StandardCharsets.UTF_8), digestAlgorithm));
			sf.getEntries().put(name, attributes);
			start = end;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		sf.write(out);
		return out.toByteArray();
	}

	private static String encodedDigest(byte[] bytes, String digestAlgorithm) throws Exception {
		return Base64.getEncoder().encodeToString(MessageDigest.getInstance(digestAlgorithm).digest(bytes));
	}

	/**
	 * SHA256 gives SHA-256, SHA1 gives SHA-1; other names stay.
	 */
	private static String toDigestName(String digest) {
		// "SHA256" becomes "SHA-" + "256"; "SHA-256" and "MD5" come back unchanged.
		return digest.startsWith("SHA") && !digest.startsWith("SHA-") ? "SHA-" + digest.substring(3) : digest;
	}

	private static boolean isSignatureEntry(String name) {
		// Uppercased so that lower-case spellings such as meta-inf/manifest.mf also match.
		final String upper = name.toUpperCase();
		// Index 9 is just past "META-INF/", so only files directly in that folder count:
		// META-INF/CERT.SF does, META-INF/sub/X.SF does not.
		return upper.equals(JarFile.MANIFEST_NAME) || upper.startsWith("META-INF/") && upper.indexOf('/', 9) < 0
		    && (upper.endsWith(".SF") || upper.endsWith(".RSA") || upper.endsWith(".DSA") || upper.endsWith(".EC"));
	}

	private static void writeEntry(ZipOutputStream out, String name, byte[] content) throws IOException {
		// A fresh ZipEntry lets ZipOutputStream compute size and CRC on write with its default
		// compression.
		out.putNextEntry(new ZipEntry(name));
		out.write(content);
		out.closeEntry();
	}
}
