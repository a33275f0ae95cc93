package com.adobe.devtech.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unzip is a utility class that uncompresses a .zip file to a destination directory.
 * 
 */
public class Unzip {

	private static final Logger LOG = LoggerFactory.getLogger(Unzip.class);
	
	public static void main(String[] args) throws IOException {
		LoggingSetup.perform();
		unzip(args[0], args[1]);
	}
	
	/**
	 * Unzips the zip file into the destinationDir
	 * 
	 * @param zipFilename
	 * @param destinationDir
	 * @throws IOException if the archive can't be read or an entry can't be written
	 */
  public static void unzip (String zipFilename, String destinationDir ) throws IOException {
	  LOG.info("Extracting " + zipFilename + " to " + destinationDir);
    ZipFile zip = null;
    try {
      // Open the ZIP file
      File destDir = new File( destinationDir );
      if( !destDir.exists() )
    	  destDir.mkdir();

      zip = new ZipFile( zipFilename );
      Enumeration<? extends ZipEntry> entries = zip.entries();
      String destRoot = destDir.getCanonicalPath() + File.separator;

      // Process each entry
      while( entries.hasMoreElements() ) {
        // Grab a zip file entry
        ZipEntry entry = entries.nextElement();
        File destFile = new File( destinationDir, entry.getName() );

        // Skip entries that would end up outside the destination directory
        if( !destFile.getCanonicalPath().startsWith(destRoot) ) {
          LOG.error("Skipping entry outside the destination directory: {}", entry.getName());
          continue;
        }
        
        if( entry.isDirectory() ) {
          LOG.info("Extracting directory: {}", entry.getName());
          if( !destFile.exists())
        	  destFile.mkdirs();
          
        }
        else {
          // If the directory does not exist, create all relevant directories
          LOG.info("Extracting file: {}", destFile.getPath());
          if( !destFile.getParentFile().exists() )
        	  destFile.getParentFile().mkdirs();
             
          copyInputStream( new BufferedInputStream(zip.getInputStream(entry)),
          new BufferedOutputStream(new FileOutputStream(destFile)) );
        }
      }
      LOG.info("Finished unzipping");
    } catch (IOException e) {
      LOG.error("Error during unzipping", e);
      throw e;
    } finally {
      if (zip != null)
        zip.close();
    }
  }
  
  private final static void copyInputStream( InputStream in, OutputStream out ) throws IOException {
    try {
	    byte[] buffer = new byte[4096];
	    int len;
	
	    while( (len = in.read( buffer )) >= 0 )
	      out.write( buffer, 0, len );
    }
    finally {
    		try {
    			out.flush();
    		}
    		catch( IOException ie ) {
    			LOG.error("Error during copying", ie);
    		}
    		
    		try {
    			in.close();
    		}
    		catch( IOException ie ) {
    			LOG.error("Error during copying", ie);
    		}

    		try {
    			out.close();
    		}
    		catch( IOException ie ) {
    			LOG.error("Error during copying", ie);
    			throw ie;
    		}
    }
  }
}
