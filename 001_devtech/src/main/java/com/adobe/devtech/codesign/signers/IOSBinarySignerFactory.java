package com.adobe.devtech.codesign.signers;

import com.adobe.devtech.codesign.metadata.IOSBinary;

import java.io.File;

/**
 * Factory for getting IOSBinarySigner objects based on the type of the input file.
 */
public class IOSBinarySignerFactory {
    private static final IOSBinarySignerFactory INSTANCE = new IOSBinarySignerFactory();

    private IOSBinarySignerFactory() {}

    /**
     * Gets the singleton instance of the IOSBinarySignerFactory
     * @return the singleton instance
     */
    public static IOSBinarySignerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Creates an IOSBinarySigner for the provided binary.
     * @param binaryToSign the binary used to determine which IOSBinarySigner to use
     * @return the IOSBinarySigner
     */
    public IOSBinarySigner createIOSBinarySigner(File binaryToSign) {
    	IOSBinary binary = new IOSBinary(binaryToSign);
    	if (binary.isMachO()) {
    		return new MachOBinarySigner();
    	}
    	else if (binary.isUniversal()) {
    		return new UniversalBinarySigner();
    	}
    	else {
    		throw new RuntimeException("Couldn't properly identify file : " + binaryToSign.getAbsolutePath());
    	}
    }
}
