package com.adobe.devtech.codesign.signers;

import com.adobe.devtech.codesign.metadata.IOSBinaryEntry;
import com.adobe.devtech.exceptions.SignerErrorCodes;
import com.adobe.devtech.exceptions.SignerInvalidInputException;
import com.adobe.devtech.utilities.ByteAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

class UniversalBinarySigner extends AbstractIOSBinarySigner implements IOSBinarySigner {
	private static final int UNIVERSAL_MAGIC = 0xCAFEBABE;
	private final MachOBinarySigner machOBinarySigner = new MachOBinarySigner();

	public void sign(final File unsignedBinary) throws IOException, CertificateNotYetValidException,
			CertificateExpiredException, GeneralSecurityException {
		/*
		 * UniversalBinarySigner extracts each architectures into a seperate
		 * file, signs over the resulting set of unsigned binaries and
		 * reconstructs a new signed universal binary. The 'thin' binaries
		 * will be signed using the methods provided in MachOBinarySigner
		 */
		// First thing we do is load each architecture into a separate file
		final RandomAccessFile raf = new RandomAccessFile(unsignedBinary, "r");
		final int nfat;
		final IOSBinaryEntry[] entryData;
		try {
			final ByteAccess inputAccess = new ByteAccess(raf);
			final int magic = inputAccess.readIntBE();
			if (magic != UNIVERSAL_MAGIC) {
				throw new RuntimeException("Not an universal binary !");
			}
			nfat = inputAccess.readIntBE();
			entryData = new IOSBinaryEntry[nfat];
			for (int i = 0; i < nfat; i++) {
				final int cpuType = inputAccess.readIntBE();
				final int cpuSubType = inputAccess.readIntBE();
				final int offset = inputAccess.readIntBE();
				final int size = inputAccess.readIntBE();
				final int align = inputAccess.readIntBE();
				entryData[i] = new IOSBinaryEntry(cpuType, cpuSubType, offset, size, align);
			}
			for (int i = 0; i < nfat; i++) {
				final byte[] archData = new byte[entryData[i].getSize()];
				raf.seek(entryData[i].getOffset());
				raf.read(archData);
				final File archFile = new File(unsignedBinary.getAbsolutePath() + "-arch" + i);
				final FileOutputStream fos = new FileOutputStream(archFile);
				fos.write(archData);
				fos.close();
			}
		} finally {
			raf.close();
		}
		// Architecture files are saved to disk, time to sign them.
		for (int i = 0; i < nfat; i++) {
			final File archFile = new File(unsignedBinary.getAbsolutePath() + "-arch" + i);
			machOBinarySigner.sign(archFile);
		}
		// Architecture files have been signed.
		// Need to reconstruct the universal binary and cleanup now
		final RandomAccessFile output = new RandomAccessFile(unsignedBinary, "rw");
		final ByteAccess outputAccess = new ByteAccess(output);
		outputAccess.writeIntBE(UNIVERSAL_MAGIC);
		outputAccess.writeIntBE(nfat);
		// Prepare the new universal file by calculating offsets for each entry
		// and write the entries to the disk
		// the slices start after the header entries still to be written, 20 bytes each
		int currentOffset = (int) output.getFilePointer() + nfat * 20;
		final IOSBinaryEntry[] newEntryData = new IOSBinaryEntry[nfat];
		for (int i = 0; i < nfat; i++) {
			final File archFile = new File(unsignedBinary.getAbsolutePath() + "-arch" + i);
			final int archSize = (int) archFile.length();
			final int currentAlignment = (int) Math.pow(2, entryData[i].getAlignment());
			final int archOffset = (currentOffset + currentAlignment - 1) / currentAlignment * currentAlignment;
			outputAccess.writeIntBE(entryData[i].getCpuType());
			outputAccess.writeIntBE(entryData[i].getCpuSubtype());
			outputAccess.writeIntBE(archOffset);
			outputAccess.writeIntBE(archSize);
			outputAccess.writeIntBE(entryData[i].getAlignment());
			newEntryData[i] = new IOSBinaryEntry(entryData[i].getCpuType(), entryData[i].getCpuSubtype(),
					archOffset, archSize, entryData[i].getAlignment());
			currentOffset = archOffset + archSize;
		}
		// Finally start copying the signed binaries to the new universal binary
		// compartment by compartment and delete each architecture file on the
		// FS.
		for (int i = 0; i < nfat; i++) {
			final File archFile = new File(unsignedBinary.getAbsolutePath() + "-arch" + i);
			final byte[] content = new byte[newEntryData[i].getSize()];
			final FileInputStream fis = new FileInputStream(archFile);
			fis.read(content);
			fis.close();
			currentOffset = (int) output.getFilePointer();
			while (currentOffset++ < newEntryData[i].getOffset()) {
				output.write(0x00);
			}
			output.write(content);
			archFile.delete();
		}
		// a shorter signature leaves no stale bytes of the old file behind
		output.setLength(output.getFilePointer());
		output.close();
	}

	@Override
	public void loadSigningCert(final String p12Cert, final char[] pwd) throws SignerInvalidInputException {
		try {
			machOBinarySigner.loadSigningCert(p12Cert, pwd);
		} catch (final Exception e) {
			throw new SignerInvalidInputException(SignerErrorCodes.CANNOT_ACCESS_CERTIFICATE.withMsg(e.getMessage()));
		}
	}

	@Override
	public void prepareToSign() throws SignerInvalidInputException {
		try {
			machOBinarySigner.prepareToSign();
		} catch (final Exception e) {
			throw new SignerInvalidInputException(SignerErrorCodes.INVALID_CERTIFICATE.withMsg(e.getMessage()));
		}
	}

	@Override
	public void setPrivateKey(final PrivateKey privateKey) {
		machOBinarySigner.setPrivateKey(privateKey);
	}

	@Override
	public void setSignerCertificate(final Certificate signerCertificate) {
		machOBinarySigner.setSignerCertificate(signerCertificate);
	}

	@Override
	public void setCertificateChain(final Certificate[] certificateChain) {
		machOBinarySigner.setCertificateChain(certificateChain);
	}

	@Override
	public void setAlsoIncludeOldStyleTimestamp() {
		machOBinarySigner.setAlsoIncludeOldStyleTimestamp();
	}

	@Override
	public void setTimestampURL(final String timeStampURL) {
		machOBinarySigner.setTimestampURL(timeStampURL);
	}

	@Override
	public void setOutput(final File output) {
		machOBinarySigner.setOutput(output);
	}

	@Override
	public void setHashInfoPlist(final byte[] hashInfoPlist) {
		machOBinarySigner.setHashInfoPlist(hashInfoPlist);
	}

	@Override
	public void setHashCodeResources(final byte[] hashCodeResources) {
		machOBinarySigner.setHashCodeResources(hashCodeResources);
	}

	@Override
	public void setApplicationIdentifier(final String appID) {
		machOBinarySigner.setApplicationIdentifier(appID);
	}

	@Override
	public void setApplicationIdentifierPrefix(final String applicationIdentifierPrefix) {
		machOBinarySigner.setApplicationIdentifierPrefix(applicationIdentifierPrefix);
	}

	@Override
	public void setEntitlementsString(final String entitlementsString) {
		machOBinarySigner.setEntitlementsString(entitlementsString);
	}
}
