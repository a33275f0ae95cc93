/*
 * Prepares an unpacked app folder for signing and drives the signer over it. Construction loads
 * the certificate, parses the provisioning profile and builds the entitlements, so bad signing
 * inputs fail before any file is touched. execute may first replace the bundled Folio folder. It
 * then copies the profile in as embedded.mobileprovision and generates the code signature for the
 * app folder. It feeds that signature and Info.plist into the signer's digests and signs the
 * executable. Every path used here is resolved against the executable's parent folder.
 */
package com.adobe.devtech.codesign;

import com.adobe.devtech.codesign.signature.CodeSignature;
import com.adobe.devtech.exceptions.MissingFolioResourceException;
import com.adobe.devtech.exceptions.RestrictedArticleNameException;
import com.adobe.devtech.exceptions.SignerErrorCodes;
import com.adobe.devtech.exceptions.SignerInvalidInputException;
import com.adobe.devtech.utilities.FileUtils;
import com.adobe.devtech.utilities.XmlUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class IPAOutputHelper {
  public static final String INFO_PLIST_NAME = "Info.plist";
  public static final String FIXED_FOLIO_FOLDER_NAME = "Folio";
  public static final String FOLIO_PLIST_NAME = "Folio.plist";
  public static final String EMBEDDED_PROVISIONING_PROFILE = "embedded.mobileprovision";

  private static final Logger LOG = LoggerFactory.getLogger(IPAOutputHelper.class);

  /**
   * Created for the executable in the constructor and shared by every step, so the settings and
   * digests collected here reach the same binary signer.
   */
  private final CustomIPACodeSigner signer;
  private final AppSigningMetadata metadata;

  public IPAOutputHelper(AppSigningMetadata meta) throws Exception {
    signer = new CustomIPACodeSigner(meta.getExecutable());
    metadata = meta;
    initFromMetadata();
  }

  /**
   * Takes the metadata as a parameter rather than using the field; execute passes the field. The
   * target is always the fixed name embedded.mobileprovision next to the executable.
   */
  public void copyEmbeddedProvFile(AppSigningMetadata metadata)
      throws IOException {
    File embeddedMobileProvisionFile = new File(getExeParentFolder(), EMBEDDED_PROVISIONING_PROFILE);

    File newMobileProvisionFile = metadata.getMobileProvision();
    if (!newMobileProvisionFile.exists()) {
      throw new SignerInvalidInputException(
          SignerErrorCodes.MISSING_MOBILEPROVISION.withMsg("Signer cannot find mobileprovision file at "
              + newMobileProvisionFile.getAbsolutePath()));
    }
    FileUtils.copyFile(newMobileProvisionFile, embeddedMobileProvisionFile);
  }

  /**
   * Order matters. The folio and embedded profile must be in place before the signature is
   * generated from the app folder. The signature must exist before its bytes are digested. Both
   * digests must be complete before prepareToSign reads them, because reading resets them.
   */
  public void execute() throws Exception {
    replacePlaceholderFolio(metadata);
    copyEmbeddedProvFile(metadata);
    CodeSignature signature = generateCodeSignatureFile();
    updateCodeResourcesDigest(signature);
    updateInfoPlistDigest();
    signer.prepareToSign();
    signer.signBinary();
  }

  /**
   * Throws IOException when the signer has no executable. Otherwise it returns the parent, which
   * is null for a bare relative file name.
   */
  public File getExeParentFolder() throws IOException {
    File exeFile = signer.getMachoFile();
    if (exeFile == null){
      throw new IOException("Signer cannot find executable file");
    }
    return exeFile.getParentFile();
  }

  /**
   * Rebuilds a folio in producer layout inside conversionFolder. Top-level resources are copied,
   * and each article listed in the main XML is unzipped into a folder named by its id. Every
   * top-level .zip in the result is then expanded into a folder named by its base name and
   * deleted.
   */
  public void convertFolioProducerFormatToFolio(File folioFolder, File conversionFolder) throws Exception {
    if (!folioFolder.isDirectory()) {
      throw new RuntimeException("The file from " + folioFolder.getAbsolutePath()
          + " should be a directory containing all folio resources");
    }

    // Copy the base folio resources (except cached_assets and .folio files) over to the
    // conversion directory
    File[] files = folioFolder.listFiles();

    for (int i = 0; i < files.length; i++) {
      // cached_assets is skipped whether it is a file or a folder. .folio entries are skipped only
      // when they are plain files; every other directory is copied whole.
      if (!files[i].getName().equalsIgnoreCase("cached_assets")) {
        if (files[i].isFile() && !files[i].getName().endsWith(".folio")) {
          org.apache.commons.io.FileUtils.copyFileToDirectory(files[i], conversionFolder);
        }
        if (files[i].isDirectory()) {
          org.apache.commons.io.FileUtils.copyDirectoryToDirectory(files[i], conversionFolder);
        }
      }
    }

    // Find Folio.xml (or Issue.xml).
    // For each contentStacks node, unzip the article mini folio named by its subfolio
    // attribute into a directory of the conversion folder named by its id.
    File folioXML = new File(conversionFolder, "Folio.xml");
    // Folio.xml wins when both names exist; Issue.xml is only the fallback.
    if (!folioXML.exists()) {
      folioXML = new File(conversionFolder, "Issue.xml");
    }

    if (!folioXML.exists()) {
      throw new MissingFolioResourceException(
          SignerErrorCodes.MISSING_FOLIO_RESOURCES.withMsg(
              "Cannot find the main folio file (Folio.xml or Issue.xml)"));
    }

    Document doc = XmlUtils.parseXmlDocument(folioXML);

    // Each element returned is treated as one article. A missing id or subfolio attribute reads as
    // an empty string, so an article without an id resolves to conversionFolder itself and fails
    // the containment check below.
    List<Element> articles = XmlUtils.getChildElements(doc, "contentStacks");
    Iterator<Element> articlesIterator = articles.iterator();

    while (articlesIterator.hasNext()) {
      Element article = articlesIterator.next();

      String id = article.getAttribute("id");
      String folioFileName = article.getAttribute("subfolio");

      File subFolioDir = new File(conversionFolder, id);
      File miniFolioFile = new File(folioFolder, folioFileName);

      // Both paths are compared after canonicalisation, so an id or subfolio such as ../x that
      // climbs out of its folder is refused before anything is created or unzipped.
      if (!isWithinFolder(conversionFolder, subFolioDir) || !isWithinFolder(folioFolder, miniFolioFile)) {
        throw new RestrictedArticleNameException(
            SignerErrorCodes.RESTRICTED_FOLIO_NAME.withMsg(
                "Article named " + id + " refers to a location outside the folio folder"));
      }

      if (!miniFolioFile.exists()) {
        throw new MissingFolioResourceException(
            SignerErrorCodes.MISSING_FOLIO_RESOURCES.withMsg(
                "Article named " + id + " is missing from the folio folder from path "
                    + folioFolder.getAbsolutePath()));
      }

      // An existing directory with the article's id is reused and unzipped into; only a plain file
      // with that name is an error.
      if (subFolioDir.exists() && subFolioDir.isFile()) {
        throw new RestrictedArticleNameException(
            SignerErrorCodes.RESTRICTED_FOLIO_NAME.withMsg(
                "Article named " + id
                    + " conflicts with a file with the same name inside the app. Please rename it"));
      }
      subFolioDir.mkdir();
      FileUtils.unzip(miniFolioFile, subFolioDir);
    }

    // Using the zip name, create a directory inside the conversion folder to host the unzipped content.

    // Unzip each zip resource into the conversion directory.
    File[] htmlResources = conversionFolder.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return name.endsWith(".zip");
      }
    });

    // conversionFolder is listed after all copying and article unpacking, so this pass also
    // expands .zip files copied in the first loop. Zips inside article folders are left alone
    // because only the top level is listed.
    for (File htmlResource : htmlResources) {
      String baseName = FileUtils.getBaseName(htmlResource);
      File subZipDir = new File(htmlResource.getParentFile(), baseName);
      subZipDir.mkdir();
      FileUtils.unzip(htmlResource, subZipDir);
      FileUtils.delete(htmlResource);
    }
  }

  /**
   * Appending the separator keeps sibling folders with a shared prefix apart. With base
   * /work/Folio, /work/Folio/a passes, but /work/Folio2/a fails, and so does the base folder
   * itself.
   */
  private static boolean isWithinFolder(File baseFolder, File candidate) throws IOException {
    String basePath = baseFolder.getCanonicalPath();
    String candidatePath = candidate.getCanonicalPath();
    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    return candidatePath.startsWith(prefix);
  }

  /**
   * Finds the entitlements by plain line scanning. The lines after the first one containing
   * <key>Entitlements</key>, up to and including the first line containing </dict>, are parsed as
   * XML. Wildcard keychain-access-groups entries are rewritten for the application id, and the
   * document is serialized back to a string. If the key is absent, nothing is collected and empty
   * text is handed to the parser.
   */
  public static String extractEntitlementsFrom(String mobileProvisionPath, String applicationId)
      throws Exception {
    StringBuilder result = new StringBuilder();

    File inFile = new File(mobileProvisionPath);
    BufferedReader bis = new BufferedReader(new FileReader(inFile));

    String line;
    boolean foundEntitlementBlock = false;
    String ENTITLE_PATTERN = "<key>Entitlements</key>";
    while (!foundEntitlementBlock && (line = bis.readLine()) != null) {
      if (line.contains(ENTITLE_PATTERN)) {
        foundEntitlementBlock = true;
      }
    }

    if (foundEntitlementBlock) {
      String contentLine;
      boolean foundEndDict = false;
      String END_DICT_PATTERN = "</dict>";
      while (!foundEndDict && (contentLine = bis.readLine()) != null) {
        if (contentLine.contains(END_DICT_PATTERN)) {
          foundEndDict = true;
        }
        // The line holding </dict> is appended too, so the fragment ends with the dictionary's
        // closing tag.
        result.append(contentLine);
        result.append("\n");
      }
    }

    bis.close();

    String DICT_NODE_NAME = "dict";
    String KEYCHAIN_ACCESS_GROUPS_NODE_NAME = "keychain-access-groups";

    Document doc = XmlUtils.parseXmlDocument(new ByteArrayInputStream(result.toString().getBytes()));
    Element keychainAccessGroups = null;

    Iterator<Element> it = XmlUtils.getChildElements(doc, DICT_NODE_NAME).iterator();

    // Elements are walked in the order getChildElements returns them. When one's text equals
    // keychain-access-groups, the element right after it is taken as that key's value, following
    // the plist pattern of a key followed by its value.
    while (it.hasNext()) {
      if (KEYCHAIN_ACCESS_GROUPS_NODE_NAME.equals(XmlUtils.getElementValue(it.next()))) {
        keychainAccessGroups = it.next();
        break;
      }
    }

    if (keychainAccessGroups != null) {
      List<Element> keychainElements = XmlUtils.getElements(keychainAccessGroups, "string");

      for (Element keychainElement : keychainElements) {
        String keychainGlobal = XmlUtils.getElementValue(keychainElement);
        // Only the text before the first * is kept. With TEAM1234.* and application id
        // com.example.viewer, the new entry is TEAM1234.com.example.viewer. Entries without * stay
        // unchanged.
        int wildcardIndex = keychainGlobal.indexOf("*");
        if (wildcardIndex >= 0) {
          String developerId = keychainGlobal.substring(0, wildcardIndex);
          // Replace the wildcard entry with one for this application id
          XmlUtils.removeElement(keychainElement);
          XmlUtils.createSimpleElement(doc, keychainAccessGroups, "string", developerId + applicationId, true);
        }
      }
    }

    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    XmlUtils.serializeXmlDocument(doc, outStream, true);

    return outStream.toString();
  }

  /**
   * The certificate is loaded first, so an unreadable certificate fails before the profile is
   * read. The profile is then read twice: once for the identifier prefix and once for the
   * entitlements.
   */
  private void initFromMetadata() throws Exception {
    signer.loadSigningCerts(metadata.getCertificatePath(), metadata.getCertificatePassword());
    signer.setMobileProvisioningProfile(metadata.getMobileProvision());
    signer.setAppIdentifier(metadata.getAppIdentifier());

    signer.setEntitlementsString(extractEntitlementsFrom(metadata.getMobileProvision().getAbsolutePath(),
        metadata.getAppIdentifier()));
  }

  private CodeSignature generateCodeSignatureFile() throws IOException, InterruptedException {

    // The signature covers the executable's parent folder as it stands at this point in execute.
    CodeSignature newSignature = new CodeSignature(signer.getMachoFile().getParentFile());
    newSignature.generate();
    return newSignature;
  }

  private void replacePlaceholderFolio(AppSigningMetadata metadata) throws Exception {

    File newFolioFile = metadata.getFolio();

    // A null folio, or any path containing SKIP_ARG, leaves the bundled folio untouched.
    if (newFolioFile == null || newFolioFile.getAbsolutePath().contains("SKIP_ARG")) {
      return;
    }

    File folioFolder = new File(getExeParentFolder(), FIXED_FOLIO_FOLDER_NAME);

    // Every check runs before the existing Folio folder is deleted.
    if (!folioFolder.exists()) {
      throw new IOException("No existing folio to replace");
    }

    File inputFolioParentDir = newFolioFile.getAbsoluteFile().getParentFile();
    if (!inputFolioParentDir.exists()) {
      throw new IOException("Single Issue folio has no parent dir?");
    }

    if (!newFolioFile.exists()) {
      throw new IOException("There is no new folio at " + newFolioFile.getAbsolutePath());
    }

    // The old folder is deleted before the new content is built, so a failure during unzipping or
    // conversion leaves the app without a Folio folder.
    FileUtils.delete(new File(getExeParentFolder(), FIXED_FOLIO_FOLDER_NAME));

    File tempDir = Files.createTempDirectory("viewerbuilder").toFile();
    File tempFolioFolder = new File(tempDir, FIXED_FOLIO_FOLDER_NAME);
    tempFolioFolder.mkdir();

    try {
      // A directory is converted straight into the Folio folder. A zip is unpacked into the temp
      // folder and then converted. Any other file is still unzipped into the temp folder, has its
      // Folio.plist converted if present, and is moved in whole as the Folio folder.
      if (newFolioFile.isDirectory()) {
        convertFolioProducerFormatToFolio(newFolioFile, folioFolder);
      } else {
        if (FileUtils.isZip(newFolioFile)) {
          FileUtils.unzip(newFolioFile, tempFolioFolder);
          convertFolioProducerFormatToFolio(tempFolioFolder, folioFolder);
        } else {
          FileUtils.unzip(new File(inputFolioParentDir, newFolioFile.getName()), tempFolioFolder);

          File folioPlist = new File(tempFolioFolder, FOLIO_PLIST_NAME);
          if (folioPlist.exists()) {
            FileUtils.convertPlist(folioPlist, true);
          }
          FileUtils.moveDirectory(tempFolioFolder, folioFolder);
        }
      }
    } finally {
      // The temp folder is removed whether or not the branch above succeeded.
      FileUtils.delete(tempDir);
    }
  }

  private void updateCodeResourcesDigest(CodeSignature codeSignature) throws IOException {
    byte[] signatureContent = codeSignature.read();
    signer.updateCodeResourcesDigest(signatureContent, signatureContent.length);
  }

  private void updateInfoPlistDigest() throws IOException {
    File f = new File(getExeParentFolder(), INFO_PLIST_NAME);

    InputStream dis = new FileInputStream(f);
    // The buffer is sized to the file length and filled by a single read. The count that read
    // returns, not the buffer length, is what gets hashed.
    byte[] bytes = new byte[(int) f.length()];
    int numBytes = dis.read(bytes);
    dis.close();

    signer.updateInfoPlistDigest(bytes, numBytes);
  }
}
