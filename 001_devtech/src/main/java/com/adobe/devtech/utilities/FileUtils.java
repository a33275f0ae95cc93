/*
 * Static file helpers. unzip and zip call the ditto tool on Mac OS X and the Unzip and Zip classes
 * elsewhere. ditto and plutil calls go through runCommand, which logs the arguments, waits for the
 * process and checks its exit code. createTempDir takes its names from one counter shared by all
 * callers and guarded by counterLock.
 */
package com.adobe.devtech.utilities;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
	private static final Object counterLock = new Object();
	/**
	 * -1 means the counter is not yet seeded; the first createTempDir call replaces it.
	 */
	private static int counter = -1;
	
	private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);
	
	public static void unzip(File zipFile, File destDir) throws IOException, InterruptedException {
		if (isMacOsX()) {
			String[] cmd = {"/usr/bin/ditto", "-x", "-k", "--sequesterRsrc", zipFile.getPath(), destDir.getPath()};
			runCommand(cmd);
		} else {
			Unzip.unzip(zipFile.getAbsolutePath(), destDir.getAbsolutePath());
		}
	}
	
	public static void zip(File srcDir, File destZip) throws IOException, InterruptedException{
		if (isMacOsX()) {
			String[] cmd = {"/usr/bin/ditto", "-c", "-k", "--sequesterRsrc", srcDir.getAbsolutePath(), destZip.getAbsolutePath()};
			runCommand(cmd);
		} else {
			Zip.recursiveZipFolder(srcDir.getAbsolutePath(), destZip.getAbsolutePath());
		}
	}
	
	public static void copyFile(File fromFile, File toFile) throws IOException{
		LOG.info("Copying {} to {}", fromFile, toFile);
		org.apache.commons.io.FileUtils.copyFile(fromFile, toFile);
	}
	
	public static void moveDirectory(File fromDir, File toDir) throws IOException{
		LOG.info("Moving {} to {}", fromDir, toDir);
		// Copying a directory onto itself and then deleting the source would remove it, so equal
		// paths are left alone.
		if (!fromDir.equals(toDir)){
			org.apache.commons.io.FileUtils.copyDirectory(fromDir, toDir);
			delete(fromDir);
		}
	}
	
	public static File getTempDirectory(){
		return org.apache.commons.io.FileUtils.getTempDirectory();
	}
	
	public static File createTempDir(String prefix) {
		return createTempDir(getTempDirectory(), prefix);
	}

	public static File createTempDir(File parentDir, String prefix) {
		// the suffix starts at a random value and is incremented for each new directory
	        int suffix;
	        synchronized (counterLock) {
	            if (counter == -1) {
	                // Masking keeps the low 16 bits, so the first suffix is between 0 and 65535
	                // and later ones count up from it. For example, prefix build gives build_1234
	                // and then build_1235.
	                counter = new Random().nextInt() & 0xffff;
	            }
	            suffix = counter++;
	        }
	        File result = new File(parentDir, prefix + "_" + suffix);
	        result.mkdirs();
	        return result;
    	}

	
	public static boolean isMacOsX () {
		String os = System.getProperty("os.name");
		// Compares the whole os.name value, ignoring case.
		return "Mac OS X".equalsIgnoreCase(os);
	}
	
	public static boolean isWindows() {
	    String os = System.getProperty("os.name");
	    return (os.toLowerCase().startsWith("windows"));
	}
	
	
	public static void runCommand(String[] cmdArgs) throws InterruptedException, IOException {
		runCommand(cmdArgs, true);
	}

	public static void runCommand(String[] cmdArgs, boolean failOnNonZeroExitCode) throws InterruptedException, IOException {
		StringBuffer buffer = new StringBuffer(200);
		buffer.append("Executing command: ");
		for (String cmdArg : cmdArgs) {
			buffer.append(" [").append(cmdArg).append("]");
		}
		
		LOG.info(buffer.toString());
		
		// A null environment and directory make the child inherit this process's environment and
		// working directory.
		Process p = Runtime.getRuntime().exec(cmdArgs, null, null);
		int exitCode = p.waitFor();
		p.destroy();
		
		LOG.info("Process returned " + exitCode);
		
		// A nonzero exit raises only when the caller asks for it; the message repeats the logged
		// argument list.
		if (failOnNonZeroExitCode && exitCode != 0) {
			throw new IOException("Command failed ("+exitCode+"): " + buffer);
		}
	}
	
	/**
	 * Cuts at the last dot. archive.tar.gz gives archive.tar, .profile gives an empty string, and
	 * a name with no dot is returned whole.
	 */
	public static String getBaseName(File file) {
		String result = file.getName();
		int dotPos = result.lastIndexOf('.');
		if (dotPos >= 0) {
			result = result.substring(0, dotPos);
		}
		
		return result;
	}
	
	
	/**
	 * Deletes the file or directory specified in <code>fileOrDirectory</code>. 
	 *
	 * @param fileOrDirectory is the file or directory to be deleted. If the File is a directory, delete it and all sub-directories.
	 * @throws IOException
	 */
	public static void delete(File fileOrDirectory) throws IOException{
		org.apache.commons.io.FileUtils.forceDelete(fileOrDirectory);
	}
	
	/**
	 * Determines if the file is a valid ZIP file based on its extension. 
	 * 
	 * @return true if the file's extension is zip, false otherwise.
	 */
	public static boolean isZip(File file){
		String fileName = file.getName();
		// With no dot, lastIndexOf returns -1 and the whole name is compared, so a file named zip
		// also counts. a.ZIP matches because case is ignored.
		int result = fileName.substring(fileName.lastIndexOf(".")+1, fileName.length()).compareToIgnoreCase("zip");
		return result == 0;
	}	
	
	public static void convertPlist(File plistFile, boolean toBinary) throws Exception {
		// Passing the same file as input and output converts it in place.
		convertPlist(plistFile, plistFile, toBinary);
	}
	
	public static void convertPlist(File plistFileIn, File plistFileOut,boolean toBinary) throws Exception {
		String formatIntent = toBinary ? "binary1" : "xml1";

		LOG.info("Converting {} to {} in {} format", plistFileIn.getAbsolutePath(), plistFileOut.getAbsoluteFile(), formatIntent);

		if(isWindows()){
			String[] cmdArray = {"plutil.exe", "-convert", formatIntent, plistFileIn.getAbsolutePath(),"-o",plistFileOut.getAbsolutePath()};
			// Exit codes are not checked, so a failed conversion does not throw here.
			runCommand(cmdArray, false);
		}else{
			String[] cmdArray = {"/usr/bin/plutil", "-convert", formatIntent, plistFileIn.getAbsolutePath(),"-o",plistFileOut.getAbsolutePath()};
			runCommand(cmdArray, false);
		}
	}
}
