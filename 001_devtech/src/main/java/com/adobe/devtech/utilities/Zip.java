/*
 * Walks a directory depth-first through addToZip, writing each folder as an empty entry ending in
 * '/' followed by its contents, and each file as a copied entry.
 */
package com.adobe.devtech.utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zip is a utility class that compresses the content of a directory into a .zip file.
 * Entry names are relative to the source directory.
 */
public class Zip {

	private static final Logger LOG = LoggerFactory.getLogger(Zip.class);

	public static void recursiveZipFolder(String srcDir, String destZip) throws IOException {
		LOG.info("Zipping " + srcDir + " to " + destZip);
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destZip));
		try {
			File root = new File(srcDir);
			// listFiles gives null when srcDir is not a readable directory; the zip is then
			// written with no entries.
			File[] children = root.listFiles();
			if (children != null) {
				for (File child : children) {
					addToZip(zos, child, child.getName());
				}
			}
		} finally {
			// Closing in finally writes the zip's central directory even when adding a file has
			// failed.
			zos.close();
		}
	}

	private static void addToZip(ZipOutputStream zos, File file, String entryName) throws IOException {
		if (file.isDirectory()) {
			zos.putNextEntry(new ZipEntry(entryName + "/"));
			zos.closeEntry();
			for (File child : file.listFiles()) {
				addToZip(zos, child, entryName + "/" + child.getName());
			}
		} else {
			zos.putNextEntry(new ZipEntry(entryName));
			Files.copy(file.toPath(), zos);
			zos.closeEntry();
		}
	}
}
