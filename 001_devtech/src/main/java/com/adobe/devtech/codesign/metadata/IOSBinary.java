package com.adobe.devtech.codesign.metadata;

import com.adobe.devtech.utilities.ByteAccess;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an iOS binary and exposes basic meta-data about the binary.
 */
public class IOSBinary {
    private static final Logger LOG = LoggerFactory.getLogger(IOSBinary.class);

    private static final int MACHO_MAGIC = 0xFEEDFACE;
    private static final int MACHO_MAGIC_64 = 0xFEEDFACF;
    private static final int UNIVERSAL_MAGIC = 0xBEBAFECA;

    /** The first four bytes of the binary */
    private final int firstFourBytes;

    /**
     * Creates a new IOSBinary with the provided binary
     * @param binary the binary data
     */
    public IOSBinary(File binary) {
        this.firstFourBytes = readFirstFourBytes(binary);
    }

    /**
     * Identifies whether or not this is a macho binary
     * @return <code>true</code> if this file is a macho binary
     */
    public boolean isMachO() {
        return firstFourBytes == MACHO_MAGIC || firstFourBytes == MACHO_MAGIC_64;
    }

    /**
     * Identifies whether or not this binary is universal
     * @return <code>true</code> if the file is universal
     */
    public boolean isUniversal() {
        return firstFourBytes == UNIVERSAL_MAGIC;
    }

    /**
     * Reads the first four bytes of the file and
     * returns them as an int
     * @return the first four bytes of the file as an int
     */
    private int readFirstFourBytes(File file) {
        RandomAccessFile source = null;
        try {
            source = new RandomAccessFile(file, "r");
            ByteAccess ba = new ByteAccess(source);
            return ba.readIntLE();
        } catch (FileNotFoundException e) {
            throw new RuntimeException("Couldn't find file " + file.getAbsolutePath(), e);
        } catch (IOException e) {
            throw new RuntimeException("Couldn't properly read from file " + file.getAbsolutePath(), e);
        } finally {
            if (source != null) {
                try {
                    source.close();
                } catch (IOException e) {
                    LOG.error("Encountered an error while trying to close file", e);
                }
            }
        }
    }
}
