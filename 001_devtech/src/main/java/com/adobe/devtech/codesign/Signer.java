/*
 * Command-line entry point that signs a packaged app. It parses the arguments, unzips the unsigned
 * package into a temporary folder and finds the viewer executable and Info.plist inside. It reads
 * the bundle identifier, runs IPAOutputHelper over the unpacked files, and zips the folder to the
 * output path. Known input errors end the process with their own exit code; any other failure
 * prints usage and exits with 1.
 */
package com.adobe.devtech.codesign;

import com.adobe.devtech.exceptions.MissingFolioResourceException;
import com.adobe.devtech.exceptions.RestrictedArticleNameException;
import com.adobe.devtech.exceptions.SignerErrorCodes;
import com.adobe.devtech.exceptions.SignerInvalidInputException;
import com.adobe.devtech.utilities.FileUtils;
import com.adobe.devtech.utilities.LoggingSetup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Signer {

	private static final Logger LOG = LoggerFactory.getLogger(Signer.class);

  /**
   * @param args
   * - [-out <signed-zip>] <p12> <password> <mobileprovision> <unsigned-zip> [<folio>]
   */
  public static void main(String[] args) {
  	String storageDirectory = null;
    // The -storageDirectory pair is removed by dropping the last two arguments, so it must come
    // last. Its value is used only to set up logging.
    for (int i = 0 ; i < args.length ; i++){
      if (args[i].equals("-storageDirectory")){
        storageDirectory = args[i+1];
        args = Arrays.copyOf(args, args.length - 2);
        break;
      }
    }

    LoggingSetup.perform(storageDirectory);

    LOG.info("Command line arguments : {}", args.toString());

    processArgs(args);
  }

  public static void processArgs(String[] args) {
    // Four arguments are the minimum: certificate, password, profile and unsigned package. With
    // -out first, as in -out s.ipa c.p12 pw p.mobileprovision u.ipa, shift is 2 and the
    // certificate is read from index 2. A folio is taken when an element exists after the unsigned
    // package.
    if (args.length < 4) {
      usage("Parameters missing");
    } else {
      File signedZip = null;
      int shift = 0;
      if ("-out".equals(args[0])) {
        signedZip = new File(args[1]);
        shift = 2;
      }
      File certificate = new File(args[shift]);
      String password = args[1 + shift];
      File mobileProvision = new File(args[2 + shift]);
      File unsignedZip = new File(args[3 + shift]);
      File folio = null;
      if (args.length > 4 + shift) {
        folio = new File(args[4 + shift]);
      }
      if (signedZip == null) {
        // Default output location: same file name on the user's Desktop.
        String homeDir = System.getProperty("user.home");
        File desktopDir = new File(homeDir, "Desktop");
        signedZip = new File(desktopDir, unsignedZip.getName());
      }
      try {
        LOG.info("About to sign");
        sign(certificate, password, mobileProvision, unsignedZip, signedZip, folio);
      } catch (SignerInvalidInputException e) {
        LOG.error(e.getMessage(), e);
        System.exit(e.getCode());
      } catch (RestrictedArticleNameException e) {
        LOG.error(e.getMessage(), e);
        System.exit(e.getCode());
      } catch (MissingFolioResourceException e) {
        LOG.error(e.getMessage(), e);
        System.exit(e.getCode());
      } catch (Throwable t) {
        usage("Failure during signing: " + t.getMessage());
      }
    }
  }

  /**
   * Always ends the process with status 1 after logging and printing the message.
   */
  public static void usage(String message) {
	  LOG.error(message);
    System.out.println("Usage: signer [-out <signed-zip>] <p12> <password>"
        + " <mobileprovision> <unsigned-zip> [<folio>]");
    System.out.println(" * " + message);
    System.exit(1);
  }

  public static void sign(File certificate, String password, File mobileProvision,
      File unsignedZip, File signedZip, File folio) throws Exception {

    File tempWorkingDir = FileUtils.createTempDir("vbtemp");
    try {
      FileUtils.unzip(unsignedZip, tempWorkingDir);

      File executable = null;
      File infoPlist = null;
      // A name ending in ipa uses the Payload/viewer.app layout; anything else expects viewer.app
      // at the top of the archive. In both cases the executable is named viewer.
      if (unsignedZip.getName().endsWith("ipa")){
        executable = new File(tempWorkingDir.getPath() +
                                            "/Payload/viewer.app", "viewer");
        infoPlist = new File(tempWorkingDir.getPath() + "/Payload/viewer.app", "Info.plist");
      }
      else {
        executable = new File(tempWorkingDir.getPath() + "/viewer.app", "viewer");
        infoPlist = new File(tempWorkingDir.getPath() + "/viewer.app", "Info.plist");
      }
      // Passing false for ownerOnly makes the executable runnable for all users, not only the
      // owner.
      executable.setExecutable(true, false);

      // Inputs are validated only after unzipping; the finally block removes the temp folder
      // either way.
      if (certificate == null || !certificate.exists()){
        throw new SignerInvalidInputException(SignerErrorCodes.MISSING_CERTIFICATE);
      }

      if (mobileProvision == null || !mobileProvision.exists()){
        throw new SignerInvalidInputException(SignerErrorCodes.MISSING_MOBILEPROVISION);
      }

      if (password == null || password.isEmpty()){
        throw new SignerInvalidInputException(SignerErrorCodes.EMPTY_PASSWORD);
      }

      AppSigningMetadata signingMetadata =
          new AppSigningMetadata(executable, getApplicationID(infoPlist), mobileProvision,
              certificate.getPath(), password.toCharArray(), folio);

      new IPAOutputHelper(signingMetadata).execute();
      // The whole working folder is zipped, so the output keeps the input's internal layout.
      FileUtils.zip(tempWorkingDir, signedZip);
    } finally {
      // A failed cleanup is logged and swallowed, so it never replaces the signing result or
      // exception.
      try {
        FileUtils.delete(tempWorkingDir);
      } catch (Exception e) {
        LOG.error("Could not delete temporary directory", e);
      }
    }
  }

  /**
   * Converts Info.plist to an XML copy beside it, finds the CFBundleIdentifier key line, and takes
   * the text of the next line between the first > and the first </. For example,
   * <string>com.example.viewer</string> yields com.example.viewer. If the key is never found the
   * result is null; if the next line lacks those markers it is returned as read.
   */
  private static String getApplicationID(File infoPlist) throws Exception {

    File infoPlistXml = new File(infoPlist.getAbsolutePath() + ".xml");
    FileUtils.convertPlist(infoPlist, infoPlistXml, false);

    BufferedReader bis = new BufferedReader(new FileReader(infoPlistXml));
    boolean done = false;
    String line;
    String appIdentifier = null;
    String pattern = "<key>CFBundleIdentifier</key>";
    while (!done && (line = bis.readLine()) != null) {
      if (line.contains(pattern)) {
        done = true;
        appIdentifier = bis.readLine();
        int firstGt = appIdentifier.indexOf(">");
        int firstEndTag = appIdentifier.indexOf("</");
        if (firstGt >= 0 && firstEndTag >= 0 && firstEndTag > firstGt) {
          appIdentifier = appIdentifier.substring(firstGt + 1, firstEndTag);
        }
      }
    }
    bis.close();
    // The XML copy sits inside the working folder, so deleting it keeps it out of the signed zip.
    infoPlistXml.delete();

    return appIdentifier;
  }
}
