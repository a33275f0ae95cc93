package com.adobe.devtech.utilities;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Creates a Windows "XSym" symlink file for a given link location and target location.
 * 
 * For the layout of this format, see the "line1" - "line4" variables below.
 *
 */
public class Symlink {
	private String line1 = "XSym";
	private String line2 = ""; // Should match the number of UTF-8 bytes in line 4
	private String line3 = ""; // Should be the MD5 hash of the target path in hex, with a leading 0 added if the total number of characters in the string is odd 
	private String line4 = ""; // Should be the target path
	
	private String symlinkLocation = ""; // This is where the "Symlink" file will actually live (ex: "/Users/someuser/myApp/myApp" )
	
	/**
	 * 
	 * @param symlinkLocation The path to place the resulting file
	 * @param targetPath The path to the target
	 */
	public Symlink (String symlinkLocation, String targetPath ) {
		//line2 - the length of the line 4 path as a string, padded with preceding 0s to 4 characters.
        line2 = targetPath.getBytes(StandardCharsets.UTF_8).length+"";
        while (line2.length() < 4)
        {
            line2 = "0"+line2; 
        }
        
        //MD5 hash of the target path in hexadecimal, padded with a leading 0 if odd
        try {
			MessageDigest hashFunction = MessageDigest.getInstance("MD5");
			byte[] hash = hashFunction.digest(targetPath.getBytes("UTF-8"));
			
			BigInteger bi = new BigInteger(1, hash);
			String hexRepresentation = bi.toString(16);
			if(hexRepresentation.length() % 2 != 0) {
				hexRepresentation = "0"+hexRepresentation;
			}
			
	        line3 = hexRepresentation;
		} catch (NoSuchAlgorithmException e) {
			System.out.println("ERROR: MD5 hash could not be created for creating Windows Symlink");
		} catch (UnsupportedEncodingException e) {
			System.out.println("ERROR: UnsupportedEncodingException when hashing symlink path");
			e.printStackTrace();
		}
        
		// line 4 is simply just the target path
		line4 = targetPath;
		
		this.symlinkLocation = symlinkLocation;
	}
	
	@Override
	public String toString(){
		String result = line1+"\n"+line2+"\n"+line3+"\n"+line4;
		
		if(line4.length() < 1024){ //if there are fewer than 1024 characters in the path of line 4, AND there is a newline at the end of line 4, then windows doesn't recognize it
			//so let's just throw in some whitespace in that line, so windows recognizes the symlink file
			int numSpaces = 1024+39-(line1.length() +line2.length()+line3.length()+line4.getBytes(StandardCharsets.UTF_8).length);  
			char [] spaces = new char[numSpaces];
			Arrays.fill(spaces, ' ');
			
			result += "\n"+new String(spaces);
		}
		
			return result;
	}
	
	public void write() throws IOException {
		FileOutputStream fos;
		try {
			File symlink = new File(symlinkLocation);
			symlink.getParentFile().mkdirs(); //recreate any missing directories
			symlink.createNewFile();
			fos = new FileOutputStream(symlinkLocation);
			
			Writer w = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
			
			try {
				w.write(toString());
				w.flush();
			} finally {
				w.close();
			}
		} catch (FileNotFoundException e) {
			System.out.println("ERROR: FileNotFoundException for the target symlink");
			throw e;
		} catch (IOException e) {
			System.out.println("ERROR: IOException when writing symlink file");
			throw e;
		}
	}
}
