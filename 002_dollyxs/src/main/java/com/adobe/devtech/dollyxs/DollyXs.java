/*
 * Starts the plug-in project generator: with no argument the window, with the path of a settings
 * XML file the command line. Both generate through Generate, which applies the SDK's templates to
 * the settings and writes the results into the project dir.
 */
package com.adobe.devtech.dollyxs;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DollyXs
{
    /**
     * Tests the os.name prefix; every other platform is treated as Mac by getOSString and
     * Generate.
     */
    public static boolean IsWindows()
    {
        return System.getProperty("os.name").startsWith("Windows");
    }

    // The prefix of the running platform's keys in DollyXsData
    public static String getOSString()
    {
        return IsWindows() ? "win" : "mac";
    }

    public static void main( String[] args )
    {
        // With no argument the window opens and main returns, and the program keeps running on the
        // window's thread.
        if( args.length == 0 )
        {
            new DollyXsFrame().setVisible(true);
            return;
        }
        try
        {
            // Only the first Code element of the settings file is read; if there is none, code is
            // null, the next call throws, and the catch exits with status 1.
            Document settings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[0]));
            Element code = (Element) settings.getElementsByTagName("Code").item(0);
            // getAttribute gives "" for an absent attribute
            DollyXsData data = NewData(code::getAttribute);
            // ValidateForCL gives an empty string when the settings pass; otherwise its text is
            // printed and the program exits with status 1 before any file is written.
            String errors = data.ValidateForCL();
            if( !errors.equals("") )
            {
                System.out.print(errors);
                System.exit(1);
            }
            // On success the output is the list of written files that Generate returns.
            System.out.print(Generate(data));
        }
        catch( Exception e )
        {
            // Any failure, in parsing the settings or in applying a template, prints its message
            // and exits with status 1.
            System.out.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }

    // Fills a DollyXsData with the value of each of its keys
    static DollyXsData NewData( Function<String, String> value )
    {
        // Each key is looked up once through the given function, so any source of values keyed by
        // the DollyXsData names can fill it, such as the Code attributes in main.
        DollyXsData data = new DollyXsData();
        data.SetLongName(value.apply(DollyXsData.LONGNAME));
        data.SetShortName(value.apply(DollyXsData.SHORTNAME));
        data.SetPrefixID(value.apply(DollyXsData.PREFIXID));
        data.SetAuthor(value.apply(DollyXsData.AUTHOR));
        data.SetMacProjectDir(value.apply(DollyXsData.MACPROJECTDIR));
        data.SetMacSDKDir(value.apply(DollyXsData.MACSDKDIR));
        data.SetMacSourceDir(value.apply(DollyXsData.MACSOURCEDIR));
        data.SetMacIDHeaderDir(value.apply(DollyXsData.MACIDHEADERDIR));
        data.SetMacDebugTargetDir(value.apply(DollyXsData.MACDEBUGTARGETDIR));
        data.SetMacReleaseTargetDir(value.apply(DollyXsData.MACRELEASETARGETDIR));
        data.SetMacTargetType(value.apply(DollyXsData.MACTARGETTYPE));
        data.SetMacSpecificXCConfigFile(value.apply(DollyXsData.MACSPECIFICXCCONFIGFILE));
        data.SetMacSpecificDebugXCConfigFile(value.apply(DollyXsData.MACSPECIFICDEBUGXCCONFIGFILE));
        data.SetMacSpecificReleaseXCConfigFile(value.apply(DollyXsData.MACSPECIFICRELEASEXCCONFIGFILE));
        data.SetWinProjectDir(value.apply(DollyXsData.WINPROJECTDIR));
        data.SetWinSDKDir(value.apply(DollyXsData.WINSDKDIR));
        data.SetWinSourceDir(value.apply(DollyXsData.WINSOURCEDIR));
        data.SetWinIDHeaderDir(value.apply(DollyXsData.WINIDHEADERDIR));
        data.SetWinDebugIntermediateDir(value.apply(DollyXsData.WINDEBUGINTERMEDIATEDIR));
        data.SetWinDebugIntermediateDirX64(value.apply(DollyXsData.WINDEBUGINTERMEDIATEDIRX64));
        data.SetWinDebugTargetDir(value.apply(DollyXsData.WINDEBUGTARGETDIR));
        data.SetWinDebugTargetDirX64(value.apply(DollyXsData.WINDEBUGTARGETDIRX64));
        data.SetWinReleaseIntermediateDir(value.apply(DollyXsData.WINRELEASEINTERMEDIATEDIR));
        data.SetWinReleaseIntermediateDirX64(value.apply(DollyXsData.WINRELEASEINTERMEDIATEDIRX64));
        data.SetWinReleaseTargetDir(value.apply(DollyXsData.WINRELEASETARGETDIR));
        data.SetWinReleaseTargetDirX64(value.apply(DollyXsData.WINRELEASETARGETDIRX64));
        data.SetWinSpecificOdfrcRspFile(value.apply(DollyXsData.WINSPECIFICODFRCRSPFILE));
        data.SetWinSpecificCppRspFile(value.apply(DollyXsData.WINSPECIFICCPPRSPFILE));
        data.SetProductType(value.apply(DollyXsData.PRODUCTTYPE));
        data.SetPluginType(value.apply(DollyXsData.PLUGINTYPE));
        return data;
    }

    // Applies every template of the SDK's templates folder to the settings and writes each result
    // into the project dir; returns the written files, one a line.
    static String Generate( DollyXsData data ) throws Exception
    {
        // addXML fills the single Code root of a fresh document, which each template then reads;
        // the templates folder comes from its sdk-dir-absolute attribute.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element code = doc.createElement("Code");
        doc.appendChild(code);
        data.addXML(code, true);

        File templates = new File(code.getAttribute("sdk-dir-absolute"), "templates");
        // listFiles gives null when the folder is missing or not a directory, which becomes the
        // IOException below; a folder with no .xsl files writes nothing and returns an empty
        // string.
        File[] xslFiles = templates.listFiles((dir, name) -> name.endsWith(".xsl"));
        if( xslFiles == null )
        {
            throw new IOException("Cannot find the templates folder " + templates.getPath());
        }
        // listFiles has no set order; sorting makes the order of generation, and of the returned
        // list, the same on every run.
        Arrays.sort(xslFiles);
        // The project dir is the Windows or Mac one depending on the running platform; mkdirs
        // creates missing parents and leaves an existing dir alone.
        File projectDir = new File(IsWindows() ? data.GetWinProjectDir() : data.GetMacProjectDir());
        projectDir.mkdirs();

        String written = "";
        TransformerFactory factory = TransformerFactory.newInstance();
        for( File xsl : xslFiles )
        {
            String name = xsl.getName();
            // The output name is the template's name without .xsl, so main.cpp.xsl gives main.cpp;
            // an existing file of that name is overwritten.
            File out = new File(projectDir, name.substring(0, name.length() - ".xsl".length()));
            // Each template gets its own transformer, but all of them read the same settings
            // document.
            factory.newTransformer(new StreamSource(xsl)).transform(new DOMSource(doc), new StreamResult(out));
            // One path per line, the last also ending in a newline.
            written += out.getPath() + "\n";
        }
        return written;
    }
}
