/*
 * Tests the packaging tools on archives it builds. JarSigner's output is checked by JarFile's own
 * verification, and ZipAlign's data offsets are read with Commons Compress. Unzip is checked on
 * entries that climb out of the destination and on non-zip input, and LoggingSetup on the files it
 * creates.
 */
package com.adobe.devtech.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.devtech.utilities.LoggingSetup;
import com.adobe.devtech.utilities.Unzip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SigningToolsTest {
	@TempDir
	Path dir;

	/**
	 * Includes one nested path and one non-ASCII name, so manifest sections, alignment and
	 * unzipping must handle both.
	 */
	private static final String[] ENTRIES = { "a.txt", "res/bb.txt", "ccc.bin", "caf\u00e9.txt" };

	private File zip(String name, boolean stored, String... entries) throws Exception {
		File f = dir.resolve(name).toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
			for (String entry : entries) {
				byte[] data = (entry + " content").getBytes();
				ZipEntry e = new ZipEntry(entry);
				// A stored entry's size and CRC must be set before putNextEntry, because
				// ZipOutputStream does not compute them for STORED entries.
				if (stored) {
					CRC32 crc = new CRC32();
					crc.update(data);
					e.setMethod(ZipEntry.STORED);
					e.setSize(data.length);
					e.setCrc(crc.getValue());
				}
				out.putNextEntry(e);
				out.write(data);
				out.closeEntry();
			}
		}
		return f;
	}

	@Test
	void androidSigningSignsEveryEntryAndRefusesAWrongPassword() throws Exception {
		File keystore = dir.resolve("k.p12").toFile();
		Process p = new ProcessBuilder("keytool", "-genkeypair", "-keystore", keystore.getPath(), "-storetype",
		    "PKCS12", "-storepass", "secret", "-alias", "me", "-keyalg", "RSA", "-dname", "CN=Me").start();
		assertEquals(0, p.waitFor());
		File unsigned = zip("app.apk", false, ENTRIES);
		File signed = dir.resolve("signed.apk").toFile();
		// With a null alias and key password, JarSigner takes the first key entry and the keystore
		// password.
		assertNotNull(JarSigner.sign(unsigned, signed, "PKCS12", keystore.getPath(), "secret".toCharArray(),
		    "SHA256withRSA", null, null));
		// Opening with verify set makes JarFile check each entry's digest while it is read; code
		// signers are known only after the entry has been read fully.
		try (JarFile jar = new JarFile(signed, true)) {
			assertNotNull(jar.getEntry("META-INF/CERT.RSA"));
			for (JarEntry entry : Collections.list(jar.entries())) {
				// The signature files in META-INF are not themselves signed entries.
				if (entry.getName().startsWith("META-INF/")) continue;
				try (InputStream in = jar.getInputStream(entry)) {
					in.readAllBytes(); // throws SecurityException on a bad digest
				}
				assertEquals(1, entry.getCodeSigners().length, entry.getName());
			}
		}
		// A wrong keystore password makes signing fail, which JarSigner reports as null rather
		// than by throwing.
		assertEquals(null, JarSigner.sign(unsigned, dir.resolve("x.apk").toFile(), "PKCS12", keystore.getPath(),
		    "wrong".toCharArray(), "SHA256withRSA", null, null));
	}

	@Test
	void zipAlignStartsStoredDataOnFourBytes() throws Exception {
		File out = dir.resolve("aligned.zip").toFile();
		new ZipAlign().align(zip("in.zip", true, ENTRIES), out);
		try (ZipFile zip = new ZipFile(out)) {
			int count = 0;
			for (ZipArchiveEntry e : Collections.list(zip.getEntries())) {
				// Each entry's data must begin on a multiple of 4, with contents intact and all
				// four entries present.
				assertEquals(0, e.getDataOffset() % 4, e.getName());
				try (InputStream in = zip.getInputStream(e)) {
					assertEquals(e.getName() + " content", new String(in.readAllBytes()));
				}
				count++;
			}
			assertEquals(4, count);
		}
	}

	@Test
	void unzipSkipsEntriesOutsideTheDestinationAndFailsOnABadArchive() throws Exception {
		File out = dir.resolve("sub/out").toFile();
		// out is dir/sub/out, so ../escaped.txt would land in dir/sub; that entry must be skipped
		// while a.txt is still written.
		Unzip.unzip(zip("evil.zip", false, "a.txt", "../escaped.txt").getPath(), out.getPath());
		assertTrue(new File(out, "a.txt").isFile());
		assertFalse(dir.resolve("sub/escaped.txt").toFile().exists());
		File notAZip = java.nio.file.Files.writeString(dir.resolve("bad.zip"), "not a zip").toFile();
		assertThrows(java.io.IOException.class, () -> Unzip.unzip(notAZip.getPath(), out.getPath()));
	}

	@Test
	void loggingSetupWritesItsMarkerAndLogIntoTheStorageDirectory() throws Exception {
		LoggingSetup.perform(dir.toString());
		org.slf4j.LoggerFactory.getLogger(getClass()).info("a logged line");
		// Both the marker file and the log go into the given directory, and the log receives lines
		// logged after setup.
		assertTrue(dir.resolve("AppBuilderLoggingEnabled.cfg").toFile().isFile());
		assertTrue(java.nio.file.Files.readString(dir.resolve("signer.log")).contains("a logged line"));
	}
}
