/*
 * Copies a ZIP archive entry by entry into a new file, padding the extra field of each entry whose
 * size equals its compressed size so that its data starts on a 4-byte boundary in the output.
 * align tracks the byte offset of each local header and data block itself. When an
 * ExecutionProgress is given, it first sets the limit from computeZipArchiveEntriesSize and then
 * adds each entry's uncompressed size once that entry is copied.
 */
package com.adobe.devtech.tools;

import com.adobe.devtech.tools.model.ExecutionProgress;
import com.adobe.devtech.utilities.LoggingSetup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.concurrent.CancellationException;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipAlign {
	private static final Logger LOG = LoggerFactory.getLogger(ZipAlign.class);

	/**
	 * Runs without progress tracking, which also turns off the interruption check in the copy
	 * loop.
	 */
	public void align(File input, File output){
		align(input, output, null);
	}
	
	/**
	 * Copies the archive, padding the extra field of uncompressed entries so that their data starts on a 4-byte boundary.
	 */
	public void align(File input, File output, ExecutionProgress executionProgress){
		if (executionProgress != null){
			executionProgress.setProgressLimit(computeZipArchiveEntriesSize(input));
		}
		
		LOG.info("Doing zip alignment on {} and writing output to {}", input.getAbsolutePath(), output.getAbsolutePath());

		ZipFile zip = null;
		ZipArchiveOutputStream outStream = null;
		
		try {
			
		zip = new ZipFile(input);
		outStream = new ZipArchiveOutputStream(output);
		byte[] buffer = new byte[1024];
		
		Enumeration<ZipArchiveEntry> entries = zip.getEntries();
		InputStream entryInputStream = null;
		
		// Manually keep track of the offset in the archive
		
		int entryCount = 0;
		// Running byte position in the output: once the header is added it points at the entry's
		// data, and once the data is added it points at the next header.
		long offset = 0;
		
		while (entries.hasMoreElements()){
			ZipArchiveEntry entry = entries.nextElement();
			entryCount++;
			
			// Local file header: 30 fixed bytes, then the name (in UTF-8) and the extra field
			long extra = entry.getExtra() == null ? 0 : entry.getExtra().length;
			offset += 30 + entry.getName().getBytes(StandardCharsets.UTF_8).length + extra;
			
			// File data
			long fileSize = 0;
			// Directory entries add no data bytes to the offset.
			if (!entry.isDirectory())
				fileSize = entry.getCompressedSize();
			
			LOG.info("Processing entry : " + entry.getName());
			LOG.info("Entry size is : " + entry.getSize());
			LOG.info("Entry compressed size is : " + entry.getCompressedSize());
			// Equal sizes are taken to mean the data is stored as is, so its start can be aligned.
			if (entry.getSize() == entry.getCompressedSize()){
				LOG.info("Entry " + entry.getName() + " is not compressed");
				// Pads up to the next multiple of 4. With offset 45, 45 % 4 is 1 and (4 - 1) % 4
				// gives 3 bytes. An offset of 48 gives (4 - 0) % 4 = 0, so an entry that is
				// already aligned gets a zero-length field.
				short extraFieldLength = (short)((4 - offset % 4) % 4);
				SimpleExtraField ex = new SimpleExtraField(extraFieldLength);
				entry.addExtraField(ex);
				offset += extraFieldLength; // Increase the offset by the length of the extra field
			}
			offset += fileSize;
			
			try{
				outStream.putArchiveEntry(entry);
				entryInputStream = zip.getInputStream(entry);
				int read = -1;
				
				while ((read = entryInputStream.read(buffer)) != -1){
					// An interrupt ends the copy with a CancellationException. It is not an
					// IOException, so it passes the catch below and reaches the outer finally,
					// which closes both archives.
					if (executionProgress != null && Thread.currentThread().isInterrupted()){
						throw new CancellationException();
					}

					outStream.write(buffer, 0, read);
				}
	
				if (executionProgress != null){
					executionProgress.addToProgress(entry.getSize());
				}
			} catch (IOException e){
				LOG.error(e.getMessage());
				throw e;
			} finally{
				// The entry is closed even when the copy fails, and before its input stream is
				// closed.
				outStream.closeArchiveEntry();
				
				try {
					if (entryInputStream != null)
						entryInputStream.close();
				} catch (IOException e) {
					LOG.error("Unable to close the input stream for entry " + entry.getName() + ", the error message was : " + e.getMessage());
				}
			}
			
		}
		
		LOG.info("Number of processed entries : " + entryCount);
		
		} catch (IOException e) {
			LOG.error(e.getMessage());
			// Any I/O failure, including one rethrown from a single entry, reaches the caller
			// unchecked.
			throw new RuntimeException(e);
		} finally {
			IOUtils.closeQuietly(zip);
			if (outStream != null){
				try {
					outStream.close();
				} catch (IOException e) {
					LOG.error("Unable to close the ZIP output stream, error message was " + e.getMessage());
				}
			}
		}
	}
	
	private long computeZipArchiveEntriesSize(File file){
		long zipArchiveEntriesSize = 0;
		ZipFile zip = null; 
		
		try {
			zip = new ZipFile(file);
			Enumeration<ZipArchiveEntry> entries = zip.getEntries();
			
			while (entries.hasMoreElements()){
				ZipArchiveEntry entry = entries.nextElement();
				// Sums uncompressed sizes, the same value align adds per entry. If the archive
				// cannot be read, the total gathered so far is returned, or 0.
				zipArchiveEntriesSize += entry.getSize();
			}
			
		} catch (IOException ignored){
			
		} finally {
			if (zip != null){
				try {
					zip.close();
				} catch (IOException ignored){
					
				}
			}
		}
		
		return zipArchiveEntriesSize;
	}

	/**
	 * Expects the input archive path and then the output path; logging is set up before any work.
	 */
	public static void main(String[] args) {
		LoggingSetup.perform();
		ZipAlign aligner = new ZipAlign();
		aligner.align(new File(args[0]), new File(args[1]));
	}

}
