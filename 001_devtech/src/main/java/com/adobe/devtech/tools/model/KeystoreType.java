package com.adobe.devtech.tools.model;

public enum KeystoreType {
	/**
	 * Java keystore file
	 */
	JKS,
	/**
	 * PKCS12 file
	 */
	PKCS12;
	
	public static boolean containsStr(String str) {
    	try {
    		return KeystoreType.valueOf(str.toUpperCase()) != null;
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    /**
     * Function to avoid messing with case
     */
    public boolean strEqual(String str) {
    	try {
    		return this.equals(KeystoreType.valueOf(str.toUpperCase()));
    	} catch (Exception e) {
    		return false;
    	}
    }
}
