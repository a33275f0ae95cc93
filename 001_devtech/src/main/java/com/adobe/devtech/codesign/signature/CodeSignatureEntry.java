/*
 * Builds one code-signature record for a file: its path relative to a root folder, always with
 * forward slashes, and a Base64 SHA-1 digest of its contents. Both values are computed once in the
 * constructor and are only read afterwards.
 */
package com.adobe.devtech.codesign.signature;

import com.adobe.devtech.utilities.FileUtils;
import com.adobe.pki.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Represents a single code signature entry.
 */
class CodeSignatureEntry {
    private String name;
    private String digest;
    
    CodeSignatureEntry(File rootFolder, File file)
    throws IOException, NoSuchAlgorithmException {
        this.name = this.computeEntryName(rootFolder, file);
        this.digest = this.computeEntryDigest(file);
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getDigest() {
        return this.digest;
    }
    
    final String computeEntryDigest(File file)
    throws NoSuchAlgorithmException, IOException {
        InputStream input = null;

        try {
            // The file is streamed through SHA-1 in 8 KB chunks, so large files are never held in
            // memory whole; the 20-byte digest is returned Base64-encoded.
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            input = new FileInputStream(file);
            byte[] bytes = new byte[8192];
            int numBytes;
            while ((numBytes = input.read(bytes)) > 0) {
                digest.update(bytes, 0, numBytes);
            }
            return Base64.encodeBytes(digest.digest());
        }
        finally {
            if (input != null) {
                try {
                    // A failure while closing is only printed, so it never replaces a digest
                    // already returned or an exception already thrown from the loop.
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    final String computeEntryName(File rootFolder, File file) {
        String basePath, entryName;
        basePath = rootFolder.getAbsolutePath();
        // The +1 drops the separator after the root, so root /app and file /app/lib/a.bin give
        // lib/a.bin. The file is assumed to lie under rootFolder; otherwise substring yields an
        // unrelated slice or throws.
        entryName = file.getAbsolutePath().substring(basePath.length() + 1);
        
        if (FileUtils.isWindows()) {
            entryName = entryName.replace('\\', '/');
        }
        return entryName;
    }
}
