/*
 * Holds a plug-in project's settings as named string attributes and either writes them into an XML
 * element or checks them for input mistakes. All values live in one map, keyed by the
 * attribute-name constants. Setters fill the map and getters read it back. addXML copies every
 * non-empty value onto a DOM element and can add platform-resolved absolute paths and
 * space-escaped copies. ValidateForCL and ValidateForUI each run the same kinds of checks through
 * ValidateHelper and return one message string, which stays empty when nothing is wrong.
 */
package com.adobe.devtech.dollyxs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * Every setting is one entry in a single map keyed by the constants below, so an attribute's XML
 * name and its storage key are always the same string. A value that was never set is absent from
 * the map rather than empty.
 */
public class DollyXsData
{
    // Attribute keys
    public static final String LONGNAME = "long-name";
    /**
     * Keys starting with the "mac-" or "win-" prefix and ending in "-dir" are the ones addXML can
     * turn into absolute paths, so a new directory key must follow that naming to get an
     * "-absolute" attribute.
     */
    public static final String SHORTNAME = "short-name";
    public static final String PREFIXID = "prefix-id";
    public static final String AUTHOR = "author";
    public static final String MACPROJECTDIR = "mac-project-dir";
    public static final String MACSDKDIR = "mac-sdk-dir";
    public static final String MACSOURCEDIR = "mac-source-dir";
    public static final String MACIDHEADERDIR = "mac-id-header-dir";
    public static final String MACDEBUGTARGETDIR = "mac-debug-target-dir";
    public static final String MACRELEASETARGETDIR = "mac-release-target-dir";
    public static final String MACTARGETTYPE = "mac-target-type";
    public static final String MACSPECIFICXCCONFIGFILE = "mac-specific-xcconfig-file";
    public static final String MACSPECIFICDEBUGXCCONFIGFILE = "mac-specific-debug-xcconfig-file";
    public static final String MACSPECIFICRELEASEXCCONFIGFILE = "mac-specific-release-xcconfig-file";
    public static final String WINPROJECTDIR = "win-project-dir";
    public static final String WINSDKDIR = "win-sdk-dir";
    public static final String WINSOURCEDIR = "win-source-dir";
    public static final String WINIDHEADERDIR = "win-id-header-dir";
    public static final String WINDEBUGINTERMEDIATEDIR = "win-debug-intermediate-dir";
    public static final String WINDEBUGINTERMEDIATEDIRX64 = "win-debug-intermediate-dir-x64";
    public static final String WINDEBUGTARGETDIR = "win-debug-target-dir";
    public static final String WINDEBUGTARGETDIRX64 = "win-debug-target-dir-x64";
    public static final String WINRELEASEINTERMEDIATEDIR = "win-release-intermediate-dir";
    public static final String WINRELEASEINTERMEDIATEDIRX64 = "win-release-intermediate-dir-x64";
    public static final String WINRELEASETARGETDIR = "win-release-target-dir";
    public static final String WINRELEASETARGETDIRX64 = "win-release-target-dir-x64";
    public static final String WINSPECIFICODFRCRSPFILE = "win-specific-odfrc-rsp-file";
    public static final String WINSPECIFICCPPRSPFILE = "win-specific-cpp-rsp-file";
    public static final String PRODUCTTYPE = "product-type";
    public static final String PLUGINTYPE = "plugin-type";
    /**
     * Used only as the initial capacity of the attribute map; the map still grows if more keys are
     * stored.
     */
    public static final int DATALENGTH = 30;

    // Product and plug-in type values
    public static final String INDESIGNPRODUCT = "kInDesignProduct";
    public static final String INCOPYPRODUCT = "kInCopyProduct";
    public static final String INDESIGNSERVERPRODUCT = "kInDesignServerProduct";
    /**
     * The combined values join the single product values with ", " into one string; they are
     * compared and stored as whole strings, never split here.
     */
    public static final String INDESIGNANDINCOPYPRODUCT = "kInDesignProduct, kInCopyProduct";
    public static final String INDESIGNMODELPRODUCT = "kInDesignProduct, kInCopyProduct, kInDesignServerProduct";
    /**
     * IsModelOnlyPlugin compares the plugin-type value against this exact string, so a differently
     * spelled or combined value counts as not model-only.
     */
    public static final String MODELPLUGIN = "kModelPlugIn";
    public static final String UIPLUGIN = "kUIPlugIn";
    public static final String MACINTELBINARY = "x86_64";
    public static final String MACPLATFORMBINARY = "$(NATIVE_ARCH)";
    
    // Writes every non-empty attribute to the element. With generatePaths,
    // also adds absolute paths for the current OS's dirs and escaped values.
    public void addXML( Element parent, boolean generatePaths )
            throws IOException, ParserConfigurationException
    {
        // The project dir of the running platform is the base for resolving every relative
        // directory value in the loop below, so it must be set before addXML runs.
        String projectdir;
        if( DollyXs.IsWindows() )
        {
            projectdir = GetWinProjectDir();
        }
        else
        {
            projectdir = GetMacProjectDir();
        }
        // The map's iteration order is unspecified, but each key becomes its own named attribute,
        // so the order in which attributes are set does not change the result.
        for( Iterator i = fAttributes.keySet().iterator(); i.hasNext(); )
        {
            String key = (String) i.next();
            String value = (String) fAttributes.get(key);
            // An empty value is skipped entirely: it produces no plain attribute, no "-absolute"
            // attribute and no "-escaped" attribute.
            if( value.equals("") ) continue;
            parent.setAttribute(key, value);
            if( generatePaths )
            {
                String os = DollyXs.getOSString();
                // The first regex keeps only keys of the running OS's prefix ending in "-dir", and
                // the second drops the project dir itself. For example, with os "mac",
                // "mac-source-dir" passes, "win-source-dir" fails the prefix, and
                // "mac-project-dir" is excluded.
                if( key.matches("^" + os + ".*-dir$")
                        && !key.matches(".*project-dir$") ) // ^...-dir$ -
															// paths -
															// project-dir 
                {
                    // Cuts off the OS prefix and the hyphen after it. For example, with os "mac",
                    // "mac-source-dir".substring(4) gives "source-dir", and the new attribute
                    // becomes "source-dir-absolute".
                    String shorter = key.substring(os.length() + 1);
                    String absValue = value;
                    // relative paths are resolved against the project dir
                    if( new File(value).isAbsolute() == false )
                    {
                        absValue = projectdir + "/";
                        absValue += value;
                        absValue = new File(absValue).getCanonicalPath();
                    }
                    parent.setAttribute(shorter + "-absolute", absValue);
                }
                // Added for every non-empty key, not just directories, when generatePaths is set.
                // In regex, "\\ " is a literal space, and the replacement "\\\\ " writes a
                // backslash before each space, so "My Plugin" becomes "My\ Plugin".
                String escaped = value.replaceAll("\\ ", "\\\\ ");
                parent.setAttribute(key + "-escaped", escaped);
            }
        }
    }

	// Data members
    private Map fAttributes = new HashMap( DATALENGTH );

	// Object getters / setters
    public String GetLongName()
    {
        // Like every getter here, returns null when the key was never set, because the map holds
        // no default values.
        return (String) fAttributes.get(LONGNAME);
    }

    /**
     * Like every setter here, replaces any earlier value for the key; a null argument is stored as
     * given.
     */
    public void SetLongName( String longName )
    {
        fAttributes.put(LONGNAME, longName);
    }

    public String GetShortName()
    {
        return (String) fAttributes.get(SHORTNAME);
    }

    public void SetShortName( String shortName )
    {
        fAttributes.put(SHORTNAME, shortName);
    }

    public String GetPrefixID()
    {
        return (String) fAttributes.get(PREFIXID);
    }

    public void SetPrefixID( String prefixID )
    {
        fAttributes.put(PREFIXID, prefixID);
    }

    public String GetAuthor()
    {
        return (String) fAttributes.get(AUTHOR);
    }

    public void SetAuthor( String author )
    {
        fAttributes.put(AUTHOR, author);
    }

    /**
     * Besides validation, addXML uses this value as the base for relative Windows directories when
     * running on Windows.
     */
    public String GetWinProjectDir()
    {
        return (String) fAttributes.get(WINPROJECTDIR);
    }

    public void SetWinProjectDir( String winProjectDir )
    {
        fAttributes.put(WINPROJECTDIR, winProjectDir);
    }

    public String GetWinSDKDir()
    {
        return (String) fAttributes.get(WINSDKDIR);
    }

    public void SetWinSDKDir( String winSDKDir )
    {
        fAttributes.put(WINSDKDIR, winSDKDir);
    }

    public String GetWinSourceDir()
    {
        return (String) fAttributes.get(WINSOURCEDIR);
    }

    public void SetWinSourceDir( String winSourceDir )
    {
        fAttributes.put(WINSOURCEDIR, winSourceDir);
    }

    public String GetWinIDHeaderDir()
    {
        return (String) fAttributes.get(WINIDHEADERDIR);
    }

    public void SetWinIDHeaderDir( String winIDHeaderDir )
    {
        fAttributes.put(WINIDHEADERDIR, winIDHeaderDir);
    }

    /**
     * Besides validation, addXML uses this value as the base for relative Mac directories when
     * running on a non-Windows platform.
     */
    public String GetMacProjectDir()
    {
        return (String) fAttributes.get(MACPROJECTDIR);
    }

    public void SetMacProjectDir( String macProjectDir )
    {
        fAttributes.put(MACPROJECTDIR, macProjectDir);
    }

    public String GetMacSDKDir()
    {
        return (String) fAttributes.get(MACSDKDIR);
    }

    public void SetMacSDKDir( String macSDKDir )
    {
        fAttributes.put(MACSDKDIR, macSDKDir);
    }

    public String GetMacSourceDir()
    {
        return (String) fAttributes.get(MACSOURCEDIR);
    }

    public void SetMacSourceDir( String macSourceDir )
    {
        fAttributes.put(MACSOURCEDIR, macSourceDir);
    }

    public String GetMacIDHeaderDir()
    {
        return (String) fAttributes.get(MACIDHEADERDIR);
    }

    public void SetMacIDHeaderDir( String macIDHeaderDir )
    {
        fAttributes.put(MACIDHEADERDIR, macIDHeaderDir);
    }

    /**
     * The x64 variants are separate keys with their own getters and setters, and each one is
     * validated on its own for forward slashes.
     */
    public String GetWinDebugIntermediateDir()
    {
        return (String) fAttributes.get(WINDEBUGINTERMEDIATEDIR);
    }
    
    public String GetWinDebugIntermediateDirX64()
    {
        return (String) fAttributes.get(WINDEBUGINTERMEDIATEDIRX64);
    }
    
    public void SetWinDebugIntermediateDir( String winDebugIntermediateDir )
    {
        fAttributes.put(WINDEBUGINTERMEDIATEDIR, winDebugIntermediateDir);
    }
    
    public void SetWinDebugIntermediateDirX64( String winDebugIntermediateDirX64 )
    {
        fAttributes.put(WINDEBUGINTERMEDIATEDIRX64, winDebugIntermediateDirX64);
    }

    public String GetWinDebugTargetDir()
    {
        return (String) fAttributes.get(WINDEBUGTARGETDIR);
    }
    
    public String GetWinDebugTargetDirX64()
    {
        return (String) fAttributes.get(WINDEBUGTARGETDIRX64);
    }

    public void SetWinDebugTargetDir( String winDebugTargetDir )
    {
        fAttributes.put(WINDEBUGTARGETDIR, winDebugTargetDir);
    }
    
    public void SetWinDebugTargetDirX64( String winDebugTargetDirX64 )
    {
        fAttributes.put(WINDEBUGTARGETDIRX64, winDebugTargetDirX64);
    }

    public String GetWinReleaseIntermediateDir()
    {
        return (String) fAttributes.get(WINRELEASEINTERMEDIATEDIR);
    }
    
    public String GetWinReleaseIntermediateDirX64()
    {
        return (String) fAttributes.get(WINRELEASEINTERMEDIATEDIRX64);
    }
    
    public void SetWinReleaseIntermediateDir( String winReleaseIntermediateDir )
    {
        fAttributes.put(WINRELEASEINTERMEDIATEDIR, winReleaseIntermediateDir);
    }
    
    public void SetWinReleaseIntermediateDirX64( String winReleaseIntermediateDirX64 )
    {
        fAttributes.put(WINRELEASEINTERMEDIATEDIRX64, winReleaseIntermediateDirX64);
    }

    public String GetWinReleaseTargetDir()
    {
        return (String) fAttributes.get(WINRELEASETARGETDIR);
    }
    
    public String GetWinReleaseTargetDirX64()
    {
        return (String) fAttributes.get(WINRELEASETARGETDIRX64);
    }

    public void SetWinReleaseTargetDir( String winReleaseTargetDir )
    {
        fAttributes.put(WINRELEASETARGETDIR, winReleaseTargetDir);
    }
    
    public void SetWinReleaseTargetDirX64( String winReleaseTargetDirX64 )
    {
        fAttributes.put(WINRELEASETARGETDIRX64, winReleaseTargetDirX64);
    }

    /**
     * ValidateForUI requires this value and the Odfrc rsp file only when its shared-rsp checkbox
     * argument is true; ValidateForCL never checks either.
     */
    public String GetWinSpecificCppRspFile()
    {
        return (String) fAttributes.get(WINSPECIFICCPPRSPFILE);
    }

    public void SetWinSpecificCppRspFile( String winSpecificCppRspFile )
    {
        fAttributes.put(WINSPECIFICCPPRSPFILE, winSpecificCppRspFile);
    }

    public String GetWinSpecificOdfrcRspFile()
    {
        return (String) fAttributes.get(WINSPECIFICODFRCRSPFILE);
    }

    public void SetWinSpecificOdfrcRspFile( String winSpecificOdfrcRspFile )
    {
        fAttributes.put(WINSPECIFICODFRCRSPFILE, winSpecificOdfrcRspFile);
    }

    public String GetMacDebugTargetDir()
    {
        return (String) fAttributes.get(MACDEBUGTARGETDIR);
    }

    public void SetMacDebugTargetDir( String macDebugTargetDir )
    {
        fAttributes.put(MACDEBUGTARGETDIR, macDebugTargetDir);
    }

    public String GetMacReleaseTargetDir()
    {
        return (String) fAttributes.get(MACRELEASETARGETDIR);
    }

    public void SetMacReleaseTargetDir( String macReleaseTargetDir )
    {
        fAttributes.put(MACRELEASETARGETDIR, macReleaseTargetDir);
    }

    /**
     * Only this general xcconfig file is required by ValidateForUI, and only when its xcconfig
     * checkbox argument is true; the debug and release variants are never checked.
     */
    public String GetMacSpecificXCConfigFile()
    {
        return (String) fAttributes.get(MACSPECIFICXCCONFIGFILE);
    }

    public void SetMacSpecificXCConfigFile( String macSpecificXCConfigFile )
    {
        fAttributes.put(MACSPECIFICXCCONFIGFILE, macSpecificXCConfigFile);
    }

    public String GetMacSpecificDebugXCConfigFile()
    {
        return (String) fAttributes.get(MACSPECIFICDEBUGXCCONFIGFILE);
    }

    public void SetMacSpecificDebugXCConfigFile( String macSpecificDebugXCConfigFile )
    {
        fAttributes.put(MACSPECIFICDEBUGXCCONFIGFILE, macSpecificDebugXCConfigFile);
    }

    public String GetMacSpecificReleaseXCConfigFile()
    {
        return (String) fAttributes.get(MACSPECIFICRELEASEXCCONFIGFILE);
    }

    public void SetMacSpecificReleaseXCConfigFile( String macSpecificReleaseXCConfigFile )
    {
        fAttributes.put(MACSPECIFICRELEASEXCCONFIGFILE, macSpecificReleaseXCConfigFile);
    }

    /**
     * The target type is stored and written out by addXML but no validation method inspects it.
     */
    public String GetMacTargetType()
    {
        return (String) fAttributes.get(MACTARGETTYPE);
    }

    public void SetMacTargetType( String macTargetType )
    {
        fAttributes.put(MACTARGETTYPE, macTargetType);
    }

    public String GetProductType()
    {
        return (String) fAttributes.get(PRODUCTTYPE);
    }
    
    public String GetPluginType()
    {
        return (String) fAttributes.get(PLUGINTYPE);
    }
    
    public boolean IsModelOnlyPlugin()
    {
        // An exact string comparison, so "kModelPlugIn" gives true and "kUIPlugIn" or any other
        // value gives false.
        return GetPluginType().equals(MODELPLUGIN);
    }

    public void SetProductType( String productType )
    {
        fAttributes.put(PRODUCTTYPE, productType);
    }
    
    public void SetPluginType( String pluginType )
    {
        fAttributes.put(PLUGINTYPE, pluginType);
    }
    
    // Validation stuff for the plug-in
    private String ValidateHelper( boolean failed, String message )
    {
        // Turns one check into at most one line of output: when failed is true the message plus a
        // newline is returned, otherwise an empty string, so callers can keep appending results
        // with +=.
        if( failed )
        {
            return message + "\n";
        }
        else
        {
            return "";
        }
    }

	// Validate for the command line
    public String ValidateForCL()
    {
        // Each check appends its message to result only when it fails, so the returned string
        // lists every failure in check order and is empty when all checks pass.
        String result = ""; // error string

        // Accepted lengths are 1 through 23 inclusive. An empty name (0) or a 24-character name
        // adds the message, while a 23-character name passes.
        int shortnamelength = GetShortName().length();
        String shortnametest = "";
        shortnametest += "Error: attribute \"short-name\" of element \"Code\" needs to be between 1-23 characters.\n";
        shortnametest += "The short name is used in source and target file names.\n";
        shortnametest += "A shortname of > 23 characters will not build properly on the Mac!";
        result += ValidateHelper((!(shortnamelength <= 23 && shortnamelength >= 1)),
                shortnametest);
        String s;
        String name = "The short name must not contain whitespace.  It's used in code!";
        s = "Error: " + name;
        // matches must cover the whole string, so the surrounding ".*" lets a single whitespace
        // character anywhere trigger the error. For example, "My Plug" fails and "MyPlug" passes.
        result += ValidateHelper(GetShortName().matches(".*\\s+.*"), s);

        String name2 = "long-name";
        s = "Error: attribute \"" + name2 + "\" must not contain whitespace.\n";
        result += ValidateHelper(GetLongName().matches(".*\\s+.*"), s);
        String id = "prefix-id";
        s = "Error: attribute \"" + id + "\" must be a hexadecimal. \n";
        s += " Check if you have entered your assigned ID correctly.\n";
        // Requires a lowercase "0x" followed by at least one hex digit and nothing else. "0x1A2b"
        // passes, while "0X1A", "1A" and "0x" each add the message.
        result += ValidateHelper(!GetPrefixID().matches("0x[0-9a-fA-F]+"), s);

        // Mac Target Dirs etc
        String mtd = "mac-debug-target-dir";
        s = "";
        s += "Error: attribute \"" + mtd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '/' path separator.";
        // The Java literal ".*\\\\.*" is the regex ".*\\.*", which matches a string containing any
        // backslash. Mac directories must therefore use only '/'.
        result += ValidateHelper(GetMacDebugTargetDir().matches(".*\\\\.*"), s);
        mtd = "mac-release-target-dir";
        s = "";
        s += "Error: attribute \"" + mtd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '/' path separator.";
        result += ValidateHelper(GetMacReleaseTargetDir().matches(".*\\\\.*"),
                s);
        s = "";
        String h = "mac-id-header-dir";
        s += "Error: attribute \"" + h
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '/' path separator.";
        result += ValidateHelper(GetMacIDHeaderDir().matches(".*\\\\.*"), s);
        s = "";
        String sd = "mac-sdk-dir";
        s += "Error: attribute \"" + sd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '/' path separator.";
        result += ValidateHelper(GetMacSDKDir().matches(".*\\\\.*"), s);
        s = "";
        String sour = "mac-source-dir";
        s += "Error: attribute \"" + sour
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '/' path separator.";
        result += ValidateHelper(GetMacSourceDir().matches(".*\\\\.*"), s);
		// Win
        s = "";
        mtd = "win-debug-target-dir";
        s += "Error: attribute \"" + mtd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '\\' path separator.";
        result += ValidateHelper(GetWinDebugTargetDir().matches(".*/.*"), s);
        s = "";
        mtd = "win-release-target-dir";
        s += "Error: attribute \"" + mtd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '\\' path separator.";
        result += ValidateHelper(GetWinReleaseTargetDir().matches(".*/.*"), s);
        s = "";
        mtd = "win-debug-intermediate-dir";
        s += "Error: attribute \"" + mtd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '\\' path separator.";
        result += ValidateHelper(GetWinDebugIntermediateDir().matches(".*/.*"), s);
        s = "";
        mtd = "win-release-intermediate-dir";
        s += "Error: attribute \"" + mtd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '\\' path separator.";
        result += ValidateHelper(GetWinReleaseIntermediateDir().matches(".*/.*"), s);
        s = "";
        mtd = "win-debug-target-dir-x64";
        s += "Error: attribute \"" + mtd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '\\' path separator.";
        result += ValidateHelper(GetWinDebugTargetDirX64().matches(".*/.*"), s);
        s = "";
        mtd = "win-release-target-dir-x64";
        s += "Error: attribute \"" + mtd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '\\' path separator.";
        result += ValidateHelper(GetWinReleaseTargetDirX64().matches(".*/.*"), s);
        s = "";
        mtd = "win-debug-intermediate-dir-x64";
        s += "Error: attribute \"" + mtd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '\\' path separator.";
        result += ValidateHelper(GetWinDebugIntermediateDirX64().matches(".*/.*"), s);
        s = "";
        mtd = "win-release-intermediate-dir-x64";
        s += "Error: attribute \"" + mtd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '\\' path separator.";
        result += ValidateHelper(GetWinReleaseIntermediateDirX64().matches(".*/.*"), s);
        s = "";
        mtd = "win-id-header-dir";
        s += "Error: attribute \"" + mtd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '\\' path separator.";
        result += ValidateHelper(GetWinIDHeaderDir().matches(".*/.*"), s);
        s = "";
        mtd = "win-sdk-dir";
        s += "Error: attribute \"" + mtd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '\\' path separator.";
        result += ValidateHelper(GetWinSDKDir().matches(".*/.*"), s);
        s = "";
        mtd = "win-source-dir";
        s += "Error: attribute \"" + mtd
                + "\" of element \"Code\" uses the wrong path separator.\n";
        s += "Please use '\\' path separator.";
        result += ValidateHelper(GetWinSourceDir().matches(".*/.*"), s);
		// Project dirs
        String pd = "win-projec-dir";
        s = "";
        s += "Error: attribute \"" + pd
                + "\" of element \"Code\" must be an absolute path.";
        // File.isAbsolute follows the rules of the platform the program runs on, so the same
        // project-dir string can be judged absolute on one platform and relative on the other.
        result += ValidateHelper((new File(GetWinProjectDir()).isAbsolute() == false), s);
        pd = "mac-projec-dir";
        s = "";
        s += "Error: attribute \"" + pd
                + "\" of element \"Code\" must be an absolute path.";
        result += ValidateHelper((new File(GetMacProjectDir()).isAbsolute() == false), s);
		// Check which OS we are running, to see on which disk drive we would
		// write the script (and then create the project dir on the other drive!)
        if( DollyXs.getOSString().equals("win") )
        {
            pd = "win-project-dir";
            s = "";
            s += "Error: attribute \"" + pd
                    + "\" of element \"Code\" uses the wrong path separator.\n";
            s += "Please use '\\' path separator.";
            // On Windows, neither project dir may contain '/', so even mac-project-dir must use
            // backslashes here.
            result += ValidateHelper(GetWinProjectDir().matches(".*/.*"), s);
            pd = "mac-project-dir";
            s = "";
            s += "Error: attribute \"" + pd
                    + "\" of element \"Code\" uses the wrong path separator.\n";
            s += "Please use '\\' path separator.";
            s += "  (Because we are actually going to create a file on the Windows disk drive.)";
            // The message text says to use '\\', while the condition only rejects forward slashes,
            // so a value with no separators passes.
            result += ValidateHelper(GetMacProjectDir().matches(".*/.*"), s);
        }
        else
        {
            pd = "win-project-dir";
            s = "";
            s += "Error: attribute \"" + pd
                    + "\" of element \"Code\" uses the wrong path separator.\n";
            s += "Please use '/' path separator.";
            s += "  (Because we are actually going to create a file on the Mac disk drive.)";
            // On a non-Windows platform the reverse holds: both project dirs are rejected if they
            // contain any backslash.
            result += ValidateHelper(GetWinProjectDir().matches(".*\\\\.*"), s);
            pd = "mac-project-dir";
            s = "";
            s += "Error: attribute \"" + pd
                    + "\" of element \"Code\" uses the wrong path separator.\n";
            s += "Please use '/' path separator.";
            result += ValidateHelper(GetMacProjectDir().matches(".*\\\\.*"), s);
        }

		// Plugin type must not be empty
        String cpt = "plugin-type";
        s = "";
        s += "Error: " + cpt + " attribute not set to sensible value.";
        // Only the empty string is rejected here; any other non-empty plugin-type value passes
        // this check.
        result += ValidateHelper(GetPluginType().equals(""), s);

        return result;
    }
    
    
	// Validate for the UI
    public String ValidateForUI( boolean fShareRspFileCheck, boolean fShareXcConfigFileCheck )
    {
        // Runs the same checks as ValidateForCL with shorter messages meant for display, and adds
        // the rsp and xcconfig checks controlled by the two checkbox flags.
        String result = ""; // error string

        int shortnamelength = GetShortName().length();
        String shortnametest = "";
		// More than 23 characters will not build on the Mac
        shortnametest += "Please assign a short name with 1-23 characters.\n";
        shortnametest += "The short name is used in source and target file names.\n";
        shortnametest += "A shortname of > 23 characters will not build properly on the Mac!";
        // The same 1 to 23 inclusive range as the command-line check. For example, a length of 24
        // adds the three-line message, and a length of 1 adds nothing.
        result += ValidateHelper((!(shortnamelength <= 23 && shortnamelength >= 1)),
                shortnametest);
        String s;
        String name = "The short name must not contain whitespace.  It's used in code!";
        s = "Error: " + name;
        result += ValidateHelper(GetShortName().matches(".*\\s+.*"), s);
        String name2 = "long-name";
        s = "Error: attribute \"" + name2
                + "\" must not contain whitespace!";
        result += ValidateHelper(GetLongName().matches(".*\\s+.*"), s);
        s = "Prefix id\" must be a hexadecimal. \n";
        s += " Check if you have entered your assigned ID correctly.\n";
        // The same full-string pattern as the command-line check, so the prefix must start with
        // lowercase "0x" and contain only hex digits after it.
        result += ValidateHelper(!GetPrefixID().matches("0x[0-9a-fA-F]+"), s);

		// Mac Target Dirs
        s = "Please use '/' path separator for Mac Debug Target Dir.";
        // Each Mac directory below is rejected if it contains any backslash, using the same
        // ".*\\\\.*" regex as the command-line validation.
        result += ValidateHelper(GetMacDebugTargetDir().matches(".*\\\\.*"), s);
        s = "Please use '/' path separator for Mac Release Target Dir.";
        result += ValidateHelper(GetMacReleaseTargetDir().matches(".*\\\\.*"),
                s);
        s = "Please use '/' path separator for Mac Header Dir.";
        result += ValidateHelper(GetMacIDHeaderDir().matches(".*\\\\.*"), s);
        s = "Please use '/' path separator for Mac SDK Dir.";
        result += ValidateHelper(GetMacSDKDir().matches(".*\\\\.*"), s);
        s = "Please use '/' path separator for Mac Source Dir.";
        result += ValidateHelper(GetMacSourceDir().matches(".*\\\\.*"), s);

        s = "Please use '\\' path separator for Win Debug Target Dir.";
        // Each Windows directory below, including the x64 ones, is rejected if it contains any
        // forward slash.
        result += ValidateHelper(GetWinDebugTargetDir().matches(".*/.*"), s);
        s = "Please use '\\' path separator for Win Release Target Dir.";
        result += ValidateHelper(GetWinReleaseTargetDir().matches(".*/.*"), s);
        s = "Please use '\\' path separator for Win Debug Intermediate Dir.";
        result += ValidateHelper(GetWinDebugIntermediateDir().matches(".*/.*"), s);
        s = "Please use '\\' path separator for Win Release Intermediate Dir.";
        result += ValidateHelper(GetWinReleaseIntermediateDir().matches(".*/.*"), s);
        s = "Please use '\\' path separator for Win x64 Debug Target Dir.";
        result += ValidateHelper(GetWinDebugTargetDirX64().matches(".*/.*"), s);
        s = "Please use '\\' path separator for Win x64 Release Target Dir.";
        result += ValidateHelper(GetWinReleaseTargetDirX64().matches(".*/.*"), s);
        s = "Please use '\\' path separator for Win x64 Debug Intermediate Dir.";
        result += ValidateHelper(GetWinDebugIntermediateDirX64().matches(".*/.*"), s);
        s = "Please use '\\' path separator for Win x64 Release Intermediate Dir.";
        result += ValidateHelper(GetWinReleaseIntermediateDirX64().matches(".*/.*"), s);
        s = "Please use '\\' path separator for Win Header Dir.";
        result += ValidateHelper(GetWinIDHeaderDir().matches(".*/.*"), s);
        s = "Please use '\\' path separator for Win SDK Dir.";
        result += ValidateHelper(GetWinSDKDir().matches(".*/.*"), s);
        s = "Please use '\\' path separator for Win Source Dir.";
        result += ValidateHelper(GetWinSourceDir().matches(".*/.*"), s);

		// Project dirs
        s = "Please specify an absolute path for Windows Project Dir.";
        // Absoluteness is judged by File.isAbsolute on the running platform, just as in
        // ValidateForCL.
        result += ValidateHelper((new File(GetWinProjectDir()).isAbsolute() == false), s);
        s = "Please specify an absolute path for Mac Project Dir.";
        result += ValidateHelper((new File(GetMacProjectDir()).isAbsolute() == false), s);
		// Check which OS we are running, to see on which disk drive we would
		// write the script (and then create the project dir on the other drive!)
        if( DollyXs.getOSString().equals("win") )
        {
            s = "Please use '\\' path separator for Win Project Dir.";
            result += ValidateHelper(GetWinProjectDir().matches(".*/.*"), s);
            s = "Please use '\\' path separator for Mac Project Dir.";
            s += " (Because we are actually going to create a file on the Windows disk drive.)";
            result += ValidateHelper(GetMacProjectDir().matches(".*/.*"), s);
        }
        else
        {
            s = "Please use '/' path separator for Win Project Dir. ";
            s += " (Because we are actually going to create a file on the Mac disk drive.)";
            // Off Windows, a backslash anywhere in either project dir adds its message.
            result += ValidateHelper(GetWinProjectDir().matches(".*\\\\.*"), s);
            s = "Please use '/' path separator for Mac Project Dir.";
            result += ValidateHelper(GetMacProjectDir().matches(".*\\\\.*"), s);
        }
		// With the rsp file checkbox checked, both rsp files must be given
        if( fShareRspFileCheck == true )
        {
            // Both rsp files are checked independently, so when the checkbox is set and both are
            // empty, two separate messages are appended.
            s = "Please specify a CPP rsp file or uncheck the shared rsp file checkbox!";
            result += ValidateHelper(GetWinSpecificCppRspFile().equals(""), s);
            s = "Please specify an Odfrc rsp file or uncheck the shared rsp file checkbox!";
            result += ValidateHelper(GetWinSpecificOdfrcRspFile().equals(""), s);
        }
		// With the XCConfig checkbox checked, the XCConfig file must be given
        if( fShareXcConfigFileCheck == true )
        {
            // Only the empty string fails this check, and only when the xcconfig checkbox argument
            // is true; with the flag false this value is not looked at.
            s = "Please specify an XCConfig file or uncheck the shared XCConfig file checkbox!";
            result += ValidateHelper(GetMacSpecificXCConfigFile().equals(""), s);
        }

		// Plugin type must not be empty
        String cpt = "plugin-type";
        s = "";
        s += "Error: " + cpt + " attribute not set to sensible value.";
        // Kept as the last check, so its message ends the list when the plugin type is empty.
        result += ValidateHelper(GetPluginType().equals(""), s);

        // An empty return value means every check passed; otherwise each failed check has
        // contributed one newline-terminated message.
        return result;
    }
}
