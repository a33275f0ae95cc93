package com.adobe.devtech.codesign.signers;

import com.adobe.devtech.exceptions.SignerErrorCodes;
import com.adobe.devtech.exceptions.SignerInvalidInputException;
import com.adobe.devtech.utilities.ByteAccess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.PKCS9Attribute;
import sun.security.pkcs.PKCS9Attributes;
import sun.security.pkcs.SignerInfo;
import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Name;

class MachOBinarySigner extends AbstractIOSBinarySigner implements IOSBinarySigner {
	private static final Logger LOG = LoggerFactory.getLogger(MachOBinarySigner.class);
	private static final String SHA1_WITH_RSA = "SHA1withRSA";
	private static final String SHA1 = "SHA1";
	private static final int PAGE_SIZE = 4096;

	public void sign(File unsignedBinary) throws IOException, CertificateNotYetValidException,
			CertificateExpiredException, GeneralSecurityException {
		LOG.info("Signing file {}", unsignedBinary.getAbsolutePath());

		RandomAccessFile raFile = null;
		try {
			raFile = new RandomAccessFile(unsignedBinary, "rw");
			sign(raFile, 0L, raFile.length());
		} finally {
			if (raFile != null) {
				raFile.close();
			}
			raFile = null;
		}
	}

	public void sign(RandomAccessFile macho, Long dataOffsetValue, Long dataSizeValue) throws IOException,
			CertificateNotYetValidException, CertificateExpiredException, GeneralSecurityException {
		int dataOffset = dataOffsetValue != null ? dataOffsetValue.intValue() : 0;
		int dataSize = dataSizeValue != null ? dataSizeValue.intValue() : 0;

		LOG.info("Signing MACH-O section at offset {}, size {}", dataOffset, dataSize);
		// prepare to sign if we have not already
		if (!ready) {
			try {
				prepareToSign();
			} catch (Exception e) {
				throw new SignerInvalidInputException(
						SignerErrorCodes.INVALID_CERTIFICATE.withMsg(e.getMessage()));
			}
		}

		if(dataOffset > 0) {
			// move our writer to the begining of our image
			macho.seek(dataOffset);
		}
		
		// we will be doing a bunch of byte-by-byte writing
		ByteAccess machoAccess = new ByteAccess(macho);

		final int MACH_MAGIC = 0xFEEDFACE;
		final int MACH_MAGIC_64 = 0xFEEDFACF;

		// determine if we have a 32 or 64-bit MAchO binary
		int magicNumber = machoAccess.readIntLE();
		if (magicNumber != MACH_MAGIC && magicNumber != MACH_MAGIC_64) {
			throw new IOException("not a MachO binary");
		}

		// Instead of adding a new segment, the code signature is added by
		// growing the existing __LINKEDIT segment.

		//
		// Go through load commands of Mach Header to find __LINKEDIT segment
		// We may have only one segment, and thats fine, it should be the
		// LINKEDIT segment anyway.
		//
		int machHeaderFieldsNumber = 7;
		if (magicNumber == MACH_MAGIC_64) {
			machHeaderFieldsNumber = 8;
		}
		int oldEndOfLinkEditSegment = dataOffset + dataSize; // may not be a multiple of 4096
		int startOfCodeSignature = ((dataSize + 15) / 16) * 16; // align; relative to the slice, as in LC_CODE_SIGNATURE
		LOG.debug("startOfCodeSignature: {}", startOfCodeSignature);

		final long OFFSET_TO_NCMDS_FIELD = dataOffset + 16;
		macho.seek(OFFSET_TO_NCMDS_FIELD);

		// 16 = offset to number of mach commands field
		// 0 = magic
		// 4 = CPU type
		// 8 = CPU sub-type
		// 12 = file type
		// 16 = number of commands
		// 20 = size of all mach commands
		// 24 = flags
		// 28 = Reserved (64-bit only)
		int numLoadCommands = machoAccess.readIntLE();
		// offset to the first macho command, which is
		// sizeof(struct mach_header) or sizeof(struct mach_header_64)
		final int MACH_HEADER_SIZE = dataOffset + machHeaderFieldsNumber * 4;
		int linkEditSegmentCommandOffset = 0;
		final int LC_SEGMENT = 0x1;
		final int LC_SEGMENT_64 = 0x19;
		final int LC_CODE_SIGNATURE = 0x1D;
		int oldSigSize = 0;
		boolean hasSignature = false;

		// Get the file pointer to the first load command
		macho.seek(MACH_HEADER_SIZE);

		// iterate over all commands (numLoadCommands times) reading their size
		// so that we can determine their start offset after the previous one
		for (int commandIdx = 0; commandIdx < numLoadCommands; commandIdx++) {
			// remember the offset to where this load command started
			int currentOffset = (int) macho.getFilePointer();
			// macho commands are made up of a bunch of 4-byte int fields of
			// various kinds as defined by the first 4-byte int
			int commandType = machoAccess.readIntLE();
			int commandSize = machoAccess.readIntLE();
			LOG.debug("currentOffset: {}, commandType: {}, commandSize {}", currentOffset,
					commandType, commandSize);
			if (commandType == LC_SEGMENT || commandType == LC_SEGMENT_64) {
				final byte[] LINKEDIT_SEGMENT_NAME = { 0x5f, 0x5f, 0x4c, 0x49, 0x4e, 0x4b, 0x45,
						0x44, 0x49, 0x54, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0 };
				byte[] segmentName = new byte[16];
				macho.read(segmentName);
				// if the segment name is __LINKEDIT then we have the one we
				// want and we should
				// remember it.
				if (Arrays.equals(segmentName, LINKEDIT_SEGMENT_NAME)) {
					linkEditSegmentCommandOffset = currentOffset;
					LOG.debug("linkEditSegmentCommandOffset: {}", linkEditSegmentCommandOffset);
				}
			} else if (commandType == LC_CODE_SIGNATURE) {
				// if we already have a signature we will need to remember where
				// it is and overwrite it.
				startOfCodeSignature = machoAccess.readIntLE();
				oldSigSize = machoAccess.readIntLE();
				hasSignature = true;
				LOG.debug("Found signature. startOfCodeSignature: {}, oldSigSize: {}",
						startOfCodeSignature, oldSigSize);
			}
			// now move to the start of the next command
			macho.seek(currentOffset + commandSize);
		}

		// entitlements included in the signature
		boolean isDistributionCert = new X500Name(((X509Certificate) signingCert).getSubjectX500Principal().getName()).getCommonName().startsWith("iPhone Distribution:");
		byte[] entitlementBlob = newEntitlementBlob(applicationIdentifierPrefix, applicationIdentifier, isDistributionCert, entitlementsString);

		byte[] requirementsBlob = newRequirementsBlob();

		// calculate the various signature things
		byte[] tempCodeDirectoryBlob = newCodeDirectoryBlob(macho, dataOffset, startOfCodeSignature, applicationIdentifier, entitlementBlob, requirementsBlob);

		byte[] tempCMSBlob = newCMSBlob(tempCodeDirectoryBlob);

		//
		// this code makes room for the code signature, or checks that the
		// existing one is large enough
		//
		// 4 SIGNATURE_MAGIC
		// 4 signature length aka totalLength
		// 4 number of BlobIndex entries
		int signatureHeaderLength =  12; 
		// BlobIndex entries:
		// 4 SLOT_TYPE_CODE_DIRECTORY
		// 4 code directory offset value
		// | 4 SLOT_TYPE_REQUIREMENTS
		// | 4 value: requirementsOffset
		// | 4 SLOT_TYPE_ENTITLEMENTS
		// | 4 value: entitlementsOffset
		// 4 SLOT_TYPE_CMS_SIGNATURE
		// 4 CMS signature offset value
		int blobIndexLength = 32;
		// where the code directory offset starts:
		// SIGNATURE_MAGIC + length + number of BlobIndex entries + 4 * 8 bytes
		// for the index entries
		int codeDirectoryOffset = signatureHeaderLength + blobIndexLength;
		int requirementsOffset = codeDirectoryOffset + tempCodeDirectoryBlob.length;
		int entitlementsOffset = requirementsOffset + requirementsBlob.length;
		int cmsSignatureOffset = entitlementsOffset + entitlementBlob.length;
		int signatureLength = (cmsSignatureOffset + tempCMSBlob.length + 15) / 16 * 16; // align
																						// on
																						// 16
																						// bytes

		if (hasSignature && (signatureLength > oldSigSize)) {
			throw new IOException("Can't replace shorter signature (" + oldSigSize
					+ " bytes) with longer one (" + signatureLength + " bytes)");
		} else if (linkEditSegmentCommandOffset == 0) {
			throw new IOException("no __LINKEDIT command");
		}

		if (!hasSignature) {
			// set the new size of the linkedit segment now that we are going
			// to add a code signature to it
			switch (magicNumber) {
			case MACH_MAGIC: {
				// the vm size of the segment is rounded up to the next multiple
				// of 4096
				int vmSizeOffset = linkEditSegmentCommandOffset + 12 + 16;
				int fileSizeOffset = linkEditSegmentCommandOffset + 20 + 16;
				macho.seek(fileSizeOffset);
				final int oldLinkEditSegmentSize = machoAccess.readIntLE();
				// new file size includes the extended linkedit segment plus the
				// signature
				final int newLinkEditSegmentSize = ((oldLinkEditSegmentSize + 15) / 16) * 16
						+ signatureLength;
				// new vm size is the file size rounded up to nearest page size
				final int vmsize = ((newLinkEditSegmentSize + PAGE_SIZE - 1) / PAGE_SIZE)
						* PAGE_SIZE;
				// write out file and vm size
				macho.seek(fileSizeOffset);
				machoAccess.writeIntLE(newLinkEditSegmentSize);
				macho.seek(vmSizeOffset);
				machoAccess.writeIntLE(vmsize);
			}
				break;
			case MACH_MAGIC_64: {
				// the vm size of the segment is rounded up to the next multiple
				// of 4096
				int vmSizeOffset = linkEditSegmentCommandOffset + 8 + 16 + 8; // 64bit
																				// addresses are
																				// 64bit ints
				int fileSizeOffset = linkEditSegmentCommandOffset + 8 + 16 + 24; // 64bit
																					// addresses
																					// are 64bit
																					// ints
				macho.seek(fileSizeOffset);
				final long oldLinkEditSegmentSize = machoAccess.readLongLE();
				// new file size includes the extended linkedit segment plus the
				// signature
				final long newLinkEditSegmentSize = ((oldLinkEditSegmentSize + 15) / 16) * 16
						+ signatureLength;
				// new vm size is the file size rounded up to nearest page size
				final long vmsize = ((newLinkEditSegmentSize + PAGE_SIZE - 1) / PAGE_SIZE)
						* PAGE_SIZE;
				// write out file and vm size
				macho.seek(fileSizeOffset);
				machoAccess.writeLongLE(newLinkEditSegmentSize);
				macho.seek(vmSizeOffset);
				machoAccess.writeLongLE(vmsize);
			}
				break;
			default:
				throw new RuntimeException("Unsupported magic number "
						+ String.format("%x", magicNumber));
			}

			// add one new load command
			final int CODESIGNATURE_COMMAND_SIZE = 16;

			// 16 = offset to number of mach commands field
			macho.seek(OFFSET_TO_NCMDS_FIELD);
			// increase the number of load commands by one
			machoAccess.writeIntLE(numLoadCommands + 1);

			// grow the size of all mach commands by one mach command size
			// 20 = offset to size of all mach commands field
			final long OFFSET_TO_SIZEOFCMDS = dataOffset + 20;
			// read the current size of the aggregate load commands
			macho.seek(OFFSET_TO_SIZEOFCMDS);
			int originalLoadCommandSize = machoAccess.readIntLE();
			macho.seek(OFFSET_TO_SIZEOFCMDS);
			// write the new size of the load command
			machoAccess.writeIntLE(originalLoadCommandSize + CODESIGNATURE_COMMAND_SIZE);

			// calculate the end of the existing load commands start of the next
			// mach command
			// that of the file header plus the load commands written out so far
			// so MACH_HEADER_SIZE + originalLoadCommandSize points to the
			// first
			// byte beyond load commands, which happens to be where we would
			// like to add our new code signature Load Command
			final long endOfExistingLoadCommands = MACH_HEADER_SIZE + originalLoadCommandSize;

			// write out the new load command for our code signature
			macho.seek(endOfExistingLoadCommands);
			machoAccess.writeIntLE(LC_CODE_SIGNATURE);
			machoAccess.writeIntLE(CODESIGNATURE_COMMAND_SIZE);
			machoAccess.writeIntLE(startOfCodeSignature);
			machoAccess.writeIntLE(signatureLength);

			// now add padding between the end of the linkedit segment and
			// beginning of code signature so that the code signature can start
			// on a 16-byte boundary.
			macho.seek(oldEndOfLinkEditSegment);
			for (int i = oldEndOfLinkEditSegment; i < dataOffset + startOfCodeSignature; i++) {
				macho.write(0);
			}
		}

		// Create final code directory block with correctly calculated
		// dependencies that
		// now includes the completed mach header
		byte[] codeDirectoryBlob = newCodeDirectoryBlob(macho, dataOffset, startOfCodeSignature,
				applicationIdentifier, entitlementBlob, requirementsBlob);

		// Create final CMS signature including correctly calculate code
		// directory
		byte[] cmsBlob = newCMSBlob(codeDirectoryBlob);

		// Write blob to file
		final int SIGNATURE_MAGIC = 0xFADE0CC0;
		final int SLOT_TYPE_CODE_DIRECTORY = 0;
		final int SLOT_TYPE_REQUIREMENTS = 2;
		final int SLOT_TYPE_ENTITLEMENTS = 5;
		final int SLOT_TYPE_SIGNATURE = 0x10000;

		macho.seek(dataOffset + startOfCodeSignature);
		macho.writeInt(SIGNATURE_MAGIC);
		macho.writeInt(signatureLength); // total length

		final int numberOfSignatureBlobs = 4;
		macho.writeInt(numberOfSignatureBlobs);

		macho.writeInt(SLOT_TYPE_CODE_DIRECTORY); // slot type
		macho.writeInt(codeDirectoryOffset); // byte offset relative to
												// start of embedded signature

		macho.writeInt(SLOT_TYPE_REQUIREMENTS); // slot type
		macho.writeInt(requirementsOffset); // byte offset relative to start
											// of embedded signature

		macho.writeInt(SLOT_TYPE_ENTITLEMENTS); // slot type
		macho.writeInt(entitlementsOffset); // byte offset relative to start
											// of embedded signature

		macho.writeInt(SLOT_TYPE_SIGNATURE); // slot type
		macho.writeInt(cmsSignatureOffset); // byte offset relative to start
											// of embedded signature

		macho.write(codeDirectoryBlob);
		macho.write(requirementsBlob);
		macho.write(entitlementBlob);
		macho.write(cmsBlob);

		// Write padding as required
		while (macho.getFilePointer() < dataOffset + startOfCodeSignature + signatureLength) {
			macho.write(0);
		}
	}

	private byte[] newEntitlementBlob(String seedIdentifier, String appIdentifier, final boolean isDistributionCert, String entitlementsString) throws UnsupportedEncodingException {
		StringBuilder entitlement = new StringBuilder();
		entitlement.append("\n<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n");
		entitlement.append(entitlementsString);
		entitlement.append("</plist>");

		final int MAGIC = 0xfade7171;
		byte[] entitlementBytes = entitlement.toString().getBytes("UTF-8");
		final int size = 8 + entitlementBytes.length;
		ByteBuffer result = ByteBuffer.allocate(size);
		result.putInt(MAGIC);
		result.putInt(size);
		result.put(entitlementBytes);
		return result.array();
	}

	private byte[] newRequirementsBlob() {
		final int MAGIC = 0xfade0c01;
		final int SIZE = 0xC;
		final int ZERO = 0;

		// encode empty requirements blob
		ByteBuffer result = ByteBuffer.allocate(SIZE);
		result.putInt(MAGIC);
		result.putInt(SIZE);
		result.putInt(ZERO);

		return result.array();
	}

	private byte[] newCodeDirectoryBlob(RandomAccessFile macho, long dataOffset,
			int endOfSignedImage, String appIdentifier, byte[] entitlementBlob,
			byte[] requirementsBlob) throws IOException, NoSuchAlgorithmException {

		assert (endOfSignedImage % 16 == 0);

		// compute the number of bytes necessary for the code directory
		final int MAGIC = 0xfade0c02;
		final int VERSION = 0x00020001; // version 2.1
		final int FLAGS = 0;
		final int IDENT_OFFSET = 44; // start at the very end of the code
										// directory structure
		final int NUM_SPECIAL_SLOTS = 5;
		final byte SHA1_HASH_SIZE = 20;
		final byte SHA1_HASH_TYPE = 1;
		final byte LOG_OF_PAGE_SIZE = 12;
		final byte UNUSED_ZERO = 0;

		byte[] identifierUTF8 = appIdentifier.getBytes("UTF-8");

		int numCodeSlots = (endOfSignedImage + PAGE_SIZE - 1) / PAGE_SIZE;
		int hashOffset = IDENT_OFFSET + identifierUTF8.length + 1
				+ NUM_SPECIAL_SLOTS
				* SHA1_HASH_SIZE;
		int codeDirSize = IDENT_OFFSET + identifierUTF8.length + 1
				+ (NUM_SPECIAL_SLOTS + numCodeSlots)
				* SHA1_HASH_SIZE;

		ByteBuffer result = ByteBuffer.allocate(codeDirSize);

		result.putInt(MAGIC);
		result.putInt(codeDirSize);
		result.putInt(VERSION);
		result.putInt(FLAGS);
		result.putInt(hashOffset);
		result.putInt(IDENT_OFFSET);
		result.putInt(NUM_SPECIAL_SLOTS);
		result.putInt(numCodeSlots);
		result.putInt(endOfSignedImage);
		result.put(SHA1_HASH_SIZE);
		result.put(SHA1_HASH_TYPE);
		result.put(UNUSED_ZERO); // spare2
		result.put(LOG_OF_PAGE_SIZE); // PAGE_SHIFT

		result.putInt(UNUSED_ZERO); // spare3
		result.put(appIdentifier.getBytes("UTF-8")); // byte array
		result.put((byte) 0); // terminating null

		MessageDigest sha1hasher = MessageDigest.getInstance("SHA-1");
		// hashes for the 5 special slots: entitlements, an unused slot,
		// code resources, requirements and info plist
		result.put(sha1hasher.digest(entitlementBlob));
		for (int i = 0; i < SHA1_HASH_SIZE; i++) {
			// the unused slot is zero-filled
			result.put((byte) 0);
		}
		result.put(hashCodeResources);
		result.put(sha1hasher.digest(requirementsBlob));
		result.put(hashInfoPlist);

		macho.seek(dataOffset);
		byte[] pageBuffer = new byte[PAGE_SIZE];
		// one hash per page of the signed image
		for (long bytesRemaining = endOfSignedImage; bytesRemaining > 0; bytesRemaining -= PAGE_SIZE) {
			int bytesRead = macho.read(pageBuffer, 0,
					(int) Math.min(PAGE_SIZE, bytesRemaining));
			sha1hasher.update(pageBuffer, 0, bytesRead);
			result.put(sha1hasher.digest());
		}

		return result.array();
	}

	private byte[] newCMSBlob(byte[] codeDirectoryBlob) throws IOException,
			GeneralSecurityException {
		ByteArrayOutputStream signatureStream = new ByteArrayOutputStream(PAGE_SIZE); // initial
																						// capacity
		signToStream(signatureStream, codeDirectoryBlob);

		final int MAGIC = 0xfade0b01;
		final int size = 8 + signatureStream.size();

		ByteBuffer result = ByteBuffer.allocate(size);
		result.putInt(MAGIC);
		result.putInt(size);
		result.put(signatureStream.toByteArray());

		return result.array();
	}

	private void signToStream(OutputStream signatureStream, final byte[] bytesToSign)
			throws IOException, GeneralSecurityException {
		try {
			// compute the digest of bytes to sign ourselves; only the digest
			// goes into the signed attributes
			MessageDigest digester = MessageDigest.getInstance(SHA1);
			digester.update(bytesToSign);
			byte[] digestBytes = digester.digest();

			final Date signingDate = new Date();
			PKCS9Attribute[] pkcs9AttributeArray = new PKCS9Attribute[] {
					new PKCS9Attribute(PKCS9Attribute.CONTENT_TYPE_OID, ContentInfo.DATA_OID),
					new PKCS9Attribute(PKCS9Attribute.MESSAGE_DIGEST_OID, digestBytes),
					new PKCS9Attribute(PKCS9Attribute.SIGNING_TIME_OID, signingDate) };
			PKCS9Attributes authenticatedPkcs9Attributes = new PKCS9Attributes(
					pkcs9AttributeArray);

			byte[] signatureBytes = null;
			try {
				Signature signature = Signature.getInstance(SHA1_WITH_RSA);
				signature.initSign(signingKey);
				signature.update(authenticatedPkcs9Attributes.getDerEncoding());
				signatureBytes = signature.sign(); // heavy RSA computation

			} catch (NoSuchAlgorithmException impossible) {
				assert false;
			}

			PKCS9Attributes unauthenticatedPkcs9Attributes = null;

			X500Name issuerName = new X500Name(((X509Certificate) signingCert).getIssuerX500Principal().getName());
			// re-encode the PrintableString values of the issuer name as
			// UTF8String
			byte[] fixedAsn1 = asn1ConvertPrintableStringToUtf8(issuerName.getEncoded());
			X500Name utf8IssuerName = new X500Name(fixedAsn1);

			BigInteger signingCertificateSerial = ((X509Certificate) signingCert).getSerialNumber();
			SignerInfo signerInfo = new SignerInfo(utf8IssuerName, signingCertificateSerial,
					new AlgorithmId(AlgorithmId.SHA_oid), authenticatedPkcs9Attributes,
					new AlgorithmId(AlgorithmId.RSAEncryption_oid), signatureBytes,
					unauthenticatedPkcs9Attributes);

			// null content means the signed data is not added to the
			// ContentInfo
			ContentInfo noContent = new ContentInfo(ContentInfo.DATA_OID, null);

			AlgorithmId[] algorithmIds = new AlgorithmId[] { AlgorithmId.get(SHA1) };

			SignerInfo[] signerInfos = new SignerInfo[] { signerInfo };
			PKCS7 pkcs7 = new PKCS7(algorithmIds, noContent,
					signingChain.toArray(new X509Certificate[0]), signerInfos);

			pkcs7.encodeSignedData(signatureStream);

			return;
		} finally {
		}
	}

	private byte[] asn1ConvertPrintableStringToUtf8(byte[] asn1bytes)
			throws IOException {
		int datatype, datalen, lenbytes, length;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(asn1bytes.length);
		for (int i = 0; i < asn1bytes.length; ) {
			datatype = asn1bytes[i];
			datalen = asn1bytes[i+1];
			lenbytes = 0;
			if ((datalen & 0x80) != 0) {
				lenbytes = datalen & 0x7F; 
				datalen = 0;
				for (int j = 0; j < lenbytes; j++) {
					datalen = (datalen << 8) + (asn1bytes[i+2+j] & 0xFF);
				}
			}
			lenbytes++; // add 1 byte for length
			switch(datatype)
			{
			case 0x13: // PrintableString
				length = 1 + lenbytes + datalen;
				if (length <= 4) { // short values are copied unchanged
					baos.write(asn1bytes, i, length);
					break;
				}
				DerValue derValue = new DerValue(Arrays.copyOfRange(asn1bytes, i, i + length));
				String stringValue = derValue.getAsString();
				DerOutputStream dos = new DerOutputStream();
				dos.putUTF8String(stringValue);
				byte[] asn1Utf8Bytes = dos.toByteArray();
				baos.write(asn1Utf8Bytes);
				break;
			case 0x30: // CONSTRUCTED SEQUENCE
			case 0x31: // CONSTRUCTED SET
				length = 1 + lenbytes;
				baos.write(asn1bytes, i, length);
				break;
			default:
				length = 1 + lenbytes + datalen;
				baos.write(asn1bytes, i, length);
			}
			i += length;
		}
		if (asn1bytes.length != baos.size()) {
			throw new IllegalStateException("ASN1 encoding length mismatch");
		}
		return baos.toByteArray();
	}
}
