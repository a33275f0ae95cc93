/*
 * Exercises iOS app signing end to end on inputs it builds itself: keytool-made PKCS12 keys, small
 * plists, hand-laid Mach-O pages and zipped apps. The tests run Signer.sign or IOSBinarySigner and
 * unzip what they produce. assertSigned then parses the embedded code signature, checking the load
 * commands, the blob layout, the page hash, the entitlements and the CMS signature. Other tests
 * check the error code each bad input yields, and how a folio folder, zip or .folio archive
 * replaces the app's Folio folder.
 */
package com.adobe.devtech.codesign;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.devtech.codesign.signers.IOSBinarySigner;
import com.adobe.devtech.codesign.signers.IOSBinarySignerFactory;
import com.adobe.devtech.exceptions.MissingFolioResourceException;
import com.adobe.devtech.exceptions.RestrictedArticleNameException;
import com.adobe.devtech.exceptions.SignerErrorCodes;
import com.adobe.devtech.exceptions.SignerInvalidInputException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.SignerInfo;

class AppleSigningTest {
	/**
	 * Opens a plist's top dict; each user appends its keys and closes dict and plist itself.
	 */
	private static final String PLIST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n";

	/**
	 * A fresh directory for each test, so the keystores cached by certificate and fixed names such
	 * as signed.zip only live for one test.
	 */
	@TempDir
	Path dir;

	private File file(String name, byte[] content) throws Exception {
		File f = dir.resolve(name).toFile();
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	/**
	 * Needs keytool on the PATH; its output goes to the test's console, and any nonzero exit fails
	 * the test.
	 */
	private void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
	}

	/** A p12 holding a key whose certificate is self-signed, or issued by a CA that the chain does not hold. */
	private File certificate(String name, boolean selfSigned) throws Exception {
		String ks = dir.resolve(name).toString();
		// An existing keystore is returned as is, so calls within one test share one key, and
		// keytool never meets an alias that already exists.
		if (new File(ks).exists()) return new File(ks);
		String[] common = { "-keystore", ks, "-storetype", "PKCS12", "-storepass", "secret" };
		keytool(cat(common, "-genkeypair", "-alias", "me", "-keyalg", "RSA", "-dname", "CN=iPhone Distribution: Test"));
		// For the issued case, a second key acts as issuer: a request from the key is signed by
		// it, and the reply replaces the self-signed certificate under alias me.
		if (!selfSigned) {
			String[] ca = { "-keystore", dir.resolve("ca.p12").toString(), "-storetype", "PKCS12", "-storepass", "secret" };
			keytool(cat(ca, "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=Other CA"));
			String csr = dir.resolve("me.csr").toString(), crt = dir.resolve("me.crt").toString();
			keytool(cat(common, "-certreq", "-alias", "me", "-file", csr));
			keytool(cat(ca, "-gencert", "-alias", "ca", "-infile", csr, "-outfile", crt));
			// The issuer's certificate is exported over the request file, which -gencert has
			// already read. It is imported before the reply because keytool accepts a certificate
			// reply only when it can link it to a certificate in the keystore.
			keytool(cat(ca, "-exportcert", "-alias", "ca", "-file", csr));
			keytool(cat(common, "-importcert", "-alias", "ca", "-file", csr, "-noprompt"));
			keytool(cat(common, "-importcert", "-alias", "me", "-file", crt, "-noprompt"));
		}
		return new File(ks);
	}

	private static String[] cat(String[] a, String... b) {
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** A Mach-O of one page: the header and a __LINKEDIT segment command. */
	private static byte[] machO(boolean is64) {
		ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		// Header fields in order: magic, CPU type and subtype, file type, one load command whose
		// size is the segment command's 72 or 56 bytes, and zero flags. The 64-bit header has one
		// more reserved word, making it 32 bytes against 28.
		b.putInt(is64 ? 0xFEEDFACF : 0xFEEDFACE).putInt(12).putInt(9).putInt(2).putInt(1).putInt(is64 ? 72 : 56).putInt(0);
		if (is64) b.putInt(0);
		// The segment command's size matches sizeofcmds; its name is padded to 16 bytes, and it
		// maps file and memory range 0 to 4096, the whole page.
		b.putInt(is64 ? 0x19 : 0x1).putInt(is64 ? 72 : 56).put(Arrays.copyOf("__LINKEDIT".getBytes(), 16));
		if (is64) b.putLong(0).putLong(4096).putLong(0).putLong(4096);
		else b.putInt(0).putInt(4096).putInt(0).putInt(4096);
		// Content near the page end, so the page's hash depends on more than the header.
		b.position(4000);
		b.put("some code".getBytes());
		return b.array();
	}

	private static byte[] universal() {
		// Big-endian, as a universal header is: magic, two architectures, then for each slice CPU
		// type, subtype, file offset, size and alignment as a power of two (12 gives 4096).
		ByteBuffer b = ByteBuffer.allocate(3 * 4096);
		b.putInt(0xCAFEBABE).putInt(2);
		b.putInt(12).putInt(9).putInt(4096).putInt(4096).putInt(12);
		b.putInt(0x0100000C).putInt(0).putInt(8192).putInt(4096).putInt(12);
		// The slices sit where the header says: the 32-bit one at 4096, the 64-bit one at 8192.
		b.position(4096);
		b.put(machO(false)).put(machO(true));
		return b.array();
	}

	private File profile(boolean withPrefix) throws Exception {
		// Without the prefix key the profile gives input error 106; the wildcard keychain group is
		// what assertSigned expects to find replaced.
		String prefix = withPrefix ? "<key>ApplicationIdentifierPrefix</key>\n<array>\n<string>ABCDE12345</string>\n</array>\n" : "";
		return file("app.mobileprovision", (PLIST + prefix + "<key>Entitlements</key>\n<dict>\n"
		    + "<key>keychain-access-groups</key>\n<array>\n<string>ABCDE12345.*</string>\n</array>\n"
		    + "<key>get-task-allow</key>\n<false/>\n</dict>\n</dict>\n</plist>\n").getBytes());
	}

	/**
	 * Lays out viewer.app with the binary and an Info.plist naming the bundle; each extra entry
	 * holds its own name as content.
	 */
	private File app(byte[] binary, String... extra) throws Exception {
		File zip = dir.resolve("app.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("viewer.app/viewer"));
			out.write(binary);
			out.putNextEntry(new ZipEntry("viewer.app/Info.plist"));
			out.write((PLIST + "<key>CFBundleIdentifier</key>\n<string>com.example.viewer</string>\n</dict>\n</plist>\n").getBytes());
			for (String name : extra) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes());
			}
		}
		return zip;
	}

	private File sign(File app, File folio) throws Exception {
		File signed = dir.resolve("signed.zip").toFile();
		// Always uses the self-signed key and a profile with a prefix; each call overwrites
		// signed.zip.
		Signer.sign(certificate("cert.p12", true), "secret", profile(true), app, signed, folio);
		return signed;
	}

	private File unzipped(File zip) throws Exception {
		File out = dir.resolve("out").toFile();
		// Each call unzips into the same out folder, so tests delete it before the next round.
		com.adobe.devtech.utilities.FileUtils.unzip(zip, out);
		return new File(out, "viewer.app");
	}

	/** Checks the signature of the Mach-O at offset in the file: its blobs, and a CMS signature over its code directory. */
	private static void assertSigned(byte[] file, int offset) throws Exception {
		ByteBuffer le = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		int ncmds = le.getInt(offset + 16);
		// Load commands start right after the header: 32 bytes in for a 64-bit Mach-O, 28 for
		// 32-bit; ncmds was read from header offset 16.
		int cmd = offset + (le.getInt(offset) == 0xFEEDFACF ? 32 : 28);
		// Each command's size is at +4, so skipping ncmds - 1 of them leaves cmd on the last one.
		for (int i = 0; i < ncmds - 1; i++) cmd += le.getInt(cmd + 4);
		assertEquals(0x1D, le.getInt(cmd), "last load command is LC_CODE_SIGNATURE");
		// The command holds the signature's offset from the slice start at +8 and its size at +12.
		ByteBuffer sig = ByteBuffer.wrap(file, offset + le.getInt(cmd + 8), le.getInt(cmd + 12)).slice();
		// A SuperBlob has magic, length and blob count at 0, 4 and 8, then index entries of type
		// and offset from 12, so entry i's offset sits at 16 + 8i.
		assertEquals(0xFADE0CC0, sig.getInt(0));
		assertEquals(4, sig.getInt(8));
		byte[][] blobs = new byte[4][];
		for (int i = 0; i < 4; i++) {
			int at = sig.getInt(16 + 8 * i);
			// Each blob's length is its second word; copying from the backing array needs the
			// slice's arrayOffset.
			blobs[i] = Arrays.copyOfRange(sig.array(), sig.arrayOffset() + at, sig.arrayOffset() + at + sig.getInt(at + 4));
		}
		ByteBuffer cd = ByteBuffer.wrap(blobs[0]);
		assertEquals(0xFADE0C02, cd.getInt());
		// In the code directory the hash offset is at 16 and the code limit at 32; the limit must
		// equal the signature offset, so the hashed code ends where the signature begins.
		assertEquals(le.getInt(cmd + 8), cd.getInt(32), "the code limit is where the signature starts in the slice");
		// The test slices are one page long, so the first hash slot must be the SHA-1 of those
		// 4096 bytes.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(file, offset, offset + 4096)),
		    Arrays.copyOfRange(blobs[0], cd.getInt(16), cd.getInt(16) + 20), "the first page's hash");
		// Blob 2 holds the entitlements after its 8-byte magic and length; the wildcard must have
		// been replaced by prefix and bundle identifier.
		String entitlements = new String(blobs[2], 8, blobs[2].length - 8);
		assertTrue(entitlements.contains("<string>ABCDE12345.com.example.viewer</string>"), entitlements);
		assertTrue(!entitlements.contains("*"), entitlements);
		// Blob 3 wraps the CMS signature, again behind an 8-byte header.
		PKCS7 cms = new PKCS7(Arrays.copyOfRange(blobs[3], 8, blobs[3].length));
		SignerInfo info = cms.getSignerInfos()[0];
		// The signed attributes must carry the SHA-1 of the code directory, and the signature over
		// their DER encoding must verify with the first certificate in the CMS.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(blobs[0]),
		    (byte[]) info.getAuthenticatedAttributes().getAttributeValue(PKCS9Attribute.MESSAGE_DIGEST_OID));
		X509Certificate cert = cms.getCertificates()[0];
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(cert);
		verifier.update(info.getAuthenticatedAttributes().getDerEncoding());
		assertTrue(verifier.verify(info.getEncryptedDigest()));
	}

	@Test
	void signsThinAndUniversalBinaries() throws Exception {
		// Each round signs a fresh app and deletes the unzipped output afterwards, since unzipped
		// reuses one folder.
		for (boolean is64 : new boolean[] { false, true }) {
			File app = unzipped(sign(app(machO(is64)), null));
			assertSigned(Files.readAllBytes(new File(app, "viewer").toPath()), 0);
			assertTrue(new File(app, "_CodeSignature/CodeResources").isFile());
			assertEquals(Files.readString(profile(true).toPath()),
			    Files.readString(new File(app, "embedded.mobileprovision").toPath()));
			com.adobe.devtech.utilities.FileUtils.delete(app.getParentFile());
		}
		byte[] fat = Files.readAllBytes(new File(unzipped(sign(app(universal()), null)), "viewer").toPath());
		ByteBuffer be = ByteBuffer.wrap(fat);
		// The slice count must survive signing. Slice offsets are read from the signed header, at
		// 16 and 36 (an 8-byte header plus 20 bytes per slice entry), since signing can move the
		// slices.
		assertEquals(2, be.getInt(4));
		assertSigned(fat, be.getInt(16));
		assertSigned(fat, be.getInt(36));
	}

	@Test
	void signsAndSignsAgainASliceInsideALargerFile() throws Exception {
		// 4096 zero bytes followed by a 64-bit Mach-O, so signing has to work on a slice that does
		// not start the file.
		byte[] content = new byte[8192];
		System.arraycopy(machO(true), 0, content, 4096, 4096);
		File binary = file("slice.bin", content);
		// The signer is made from a separate thin binary, then pointed at the slice through
		// sign(RandomAccessFile, offset, length), called by reflection.
		IOSBinarySigner signer = IOSBinarySignerFactory.getInstance().createIOSBinarySigner(file("thin", machO(true)));
		signer.loadSigningCert(certificate("cert.p12", true).getPath(), "secret".toCharArray());
		// 20-byte values, the length of a SHA-1, for the Info.plist and CodeResources hashes.
		signer.setHashInfoPlist(new byte[20]);
		signer.setHashCodeResources(new byte[20]);
		signer.setEntitlementsString(IPAOutputHelper.extractEntitlementsFrom(profile(true).getPath(), "com.example.viewer"));
		signer.setApplicationIdentifier("com.example.viewer");
		signer.setApplicationIdentifierPrefix("ABCDE12345");
		Method sign = signer.getClass().getMethod("sign", RandomAccessFile.class, Long.class, Long.class);
		sign.setAccessible(true);
		// Two rounds: the second signs a slice that already carries a signature, with the length
		// taken afresh since the file may have grown.
		for (int i = 0; i < 2; i++) {
			try (RandomAccessFile raf = new RandomAccessFile(binary, "rw")) {
				sign.invoke(signer, raf, 4096L, raf.length() - 4096);
			}
			byte[] signed = Files.readAllBytes(binary.toPath());
			// Signing must leave every byte before the slice untouched.
			assertArrayEquals(new byte[4096], Arrays.copyOf(signed, 4096), "the bytes before the slice");
			assertSigned(signed, 4096);
		}
	}

	@Test
	void inputErrorsCarryTheirCodes() throws Exception {
		File app = app(machO(true)), out = dir.resolve("o.zip").toFile(), cert = certificate("cert.p12", true);
		File missing = dir.resolve("missing").toFile();
		// A missing keystore file gives code 103.
		assertEquals(103, assertThrows(SignerInvalidInputException.class,
		    () -> Signer.sign(missing, "secret", profile(true), app, out, null)).getCode());
		// withMsg must not change the shared constant: the next exception for a missing profile
		// still carries the default message.
		SignerErrorCodes.MISSING_MOBILEPROVISION.withMsg("another message");
		SignerInvalidInputException e = assertThrows(SignerInvalidInputException.class,
		    () -> Signer.sign(cert, "secret", missing, app, out, null));
		assertEquals(104, e.getCode());
		assertEquals("Missing mobileprovision file", e.getMessage());
		// An empty password gives 109, a profile without an identifier prefix gives 106, and a key
		// whose certificate another key issued gives 105.
		assertEquals(109, assertThrows(SignerInvalidInputException.class,
		    () -> Signer.sign(cert, "", profile(true), app, out, null)).getCode());
		assertEquals(106, assertThrows(SignerInvalidInputException.class,
		    () -> Signer.sign(cert, "secret", profile(false), app, out, null)).getCode());
		File foreign = certificate("foreign.p12", false);
		assertEquals(105, assertThrows(SignerInvalidInputException.class,
		    () -> Signer.sign(foreign, "secret", profile(true), app, out, null)).getCode());
	}

	private File folioFolder(String id, String subfolio) throws Exception {
		// Folio.xml names one content stack by article id and subfolio; a1.folio is a zip with one
		// page. Repeated calls overwrite the same files.
		file("folio/Folio.xml", ("<folio><contentStacks><contentStack id=\"" + id + "\" subfolio=\"" + subfolio
		    + "\"/></contentStacks></folio>").getBytes());
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dir.resolve("folio/a1.folio").toFile()))) {
			out.putNextEntry(new ZipEntry("page.html"));
			out.write("page".getBytes());
		}
		return dir.resolve("folio").toFile();
	}

	@Test
	void replacesTheFolioFromAFolderAZipOrAnArchive() throws Exception {
		// From a folder, the subfolio is unpacked into Folio/<id> and Folio.xml is copied, while
		// what the app's Folio held before is gone.
		File app = unzipped(sign(app(machO(true), "viewer.app/Folio/old.txt"), folioFolder("art1", "a1.folio")));
		assertEquals("page", Files.readString(new File(app, "Folio/art1/page.html").toPath()));
		assertTrue(new File(app, "Folio/Folio.xml").isFile());
		assertTrue(!new File(app, "Folio/old.txt").exists());
		com.adobe.devtech.utilities.FileUtils.delete(app.getParentFile());

		// An empty file first, then overwritten by the zip of the same folder; its entry names are
		// relative, so Folio.xml lies at the zip root.
		File zip = file("folio.zip", new byte[0]);
		com.adobe.devtech.utilities.Zip.recursiveZipFolder(dir.resolve("folio").toString(), zip.getPath());
		app = unzipped(sign(app(machO(true), "viewer.app/Folio/old.txt"), zip));
		assertEquals("page", Files.readString(new File(app, "Folio/art1/page.html").toPath()));
		com.adobe.devtech.utilities.FileUtils.delete(app.getParentFile());

		// From a .folio archive with a Folio.plist, the app's copy comes out as a binary plist,
		// whose files start with bplist00.
		File archive = dir.resolve("issue.folio").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
			out.putNextEntry(new ZipEntry("Folio.plist"));
			out.write((PLIST + "<key>name</key>\n<string>issue</string>\n</dict>\n</plist>\n").getBytes());
		}
		app = unzipped(sign(app(machO(true), "viewer.app/Folio/old.txt"), archive));
		byte[] plist = Files.readAllBytes(new File(app, "Folio/Folio.plist").toPath());
		assertEquals("bplist00", new String(plist, 0, 8));
		assertFalse(new File(app, "Folio/Folio.xml").exists(), "nothing is left over from the zipped folio");
	}

	@Test
	void refusesArticlesOutsideTheFolioOrMissing() throws Exception {
		File app = app(machO(true), "viewer.app/Folio/old.txt"), out = dir.resolve("o.zip").toFile();
		File cert = certificate("cert.p12", true), profile = profile(true);
		// An article id or subfolio path that climbs out with .. gives 101; a subfolio that does
		// not exist gives 102.
		assertEquals(101, assertThrows(RestrictedArticleNameException.class,
		    () -> Signer.sign(cert, "secret", profile, app, out, folioFolder("../../evil", "a1.folio"))).getCode());
		assertEquals(101, assertThrows(RestrictedArticleNameException.class,
		    () -> Signer.sign(cert, "secret", profile, app, out, folioFolder("art1", "../app.zip"))).getCode());
		assertEquals(102, assertThrows(MissingFolioResourceException.class,
		    () -> Signer.sign(cert, "secret", profile, app, out, folioFolder("art1", "none.folio"))).getCode());
		File unpacked = unzipped(app);
		// Given a folio folder that does not exist, execute must throw, and the app's existing
		// Folio content must survive the failure.
		IPAOutputHelper helper = new IPAOutputHelper(new AppSigningMetadata(new File(unpacked, "viewer"), "com.example.viewer",
		    profile, cert.getPath(), "secret".toCharArray(), dir.resolve("none").toFile()));
		assertThrows(IOException.class, helper::execute);
		assertTrue(new File(unpacked, "Folio/old.txt").isFile(), "the app keeps its folio");
	}
}
