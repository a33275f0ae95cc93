/*
 * Walks a directory tree with commons-io DirectoryWalker and returns a CodeSignatureEntry for
 * every file not excluded by name, without descending into folders named folio or issue. collect
 * stores the root in a field that handleFile reads to build relative entry names, so one instance
 * should run only one collect at a time.
 */
package com.adobe.devtech.codesign.signature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.DirectoryWalker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes the passed in directory and collects all the entries required
 * to compute a code signature.
 * 
 * Note that some items are excluded from the code signature, based on names.
 */
class CodeSignatureEntryCollector extends DirectoryWalker<CodeSignatureEntry> {
    private static final Logger LOG = LoggerFactory.getLogger(CodeSignatureEntryCollector.class);

    /**
     * Each string is compiled case-insensitively and must match the whole file name, not its path.
     * For example "Icon.PNG" matches "[^/]*png$" and is left out.
     */
    private static final String[] RESTRICTED_PATHS = {
        "DocumentIcon\\d*\\.icns",
        "CodeResources",
        "Folio",
        "_CodeSignature",
        "_Codesignature/.*",
        "Info.plist",
        "ResourceRules.plist",
        "viewer",
        "[^/]*nib$",
        "[^/]*png$",
        "[^/]*\\.strings",
        "[^/]*\\.lproj/InfoPlist.strings"
    };

    private static final String[] RESTRICTED_FOLDERS = {
        "folio",
        "issue"
    };

    private final Set<Pattern> restrictedPatterns = new HashSet<Pattern>();

    private File startDirectory;
    
    CodeSignatureEntryCollector() {
        for (String restrictedString : RESTRICTED_PATHS) {
            addRestrictedFileName(restrictedString);
        }
    }


    public List<CodeSignatureEntry> collect(File startDirectory)
    throws IOException {
        this.startDirectory = startDirectory;
        List<CodeSignatureEntry> results = new ArrayList<CodeSignatureEntry>();
        walk(this.startDirectory, results);
        return results;
    }

    private void addRestrictedFileName(String name) {
        this.restrictedPatterns.add(Pattern.compile(name, Pattern.CASE_INSENSITIVE));
    }

    /**
     * Returns false as soon as any pattern fully matches the bare file name. "DocumentIcon12.icns"
     * is therefore excluded, while "MyDocumentIcon.icns" matches no pattern and is kept.
     */
    private boolean isNotRestricted(File file) {
        String path = file.getName();
        for (Pattern restrictedPattern : restrictedPatterns) {
            if (restrictedPattern.matcher(path).matches()) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    protected boolean handleDirectory(File directory, int depth, Collection<CodeSignatureEntry> results) {
        final String fn = directory.getName();

        // Names are compared ignoring case, so "Folio" or "ISSUE" also stop the walk from
        // descending into that folder. DirectoryWalker applies this check to the start directory
        // too, so a root with one of these names yields no entries.
        for (String restrictedFolder : RESTRICTED_FOLDERS) {
            if (fn.compareToIgnoreCase(restrictedFolder) == 0) {
                return false;
            }
        }
        
        return true;
    }

    @Override
    protected void handleFile(File file, int depth, Collection<CodeSignatureEntry> results) {
        if (isNotRestricted(file)) {
            try {
                results.add(new CodeSignatureEntry(this.startDirectory, file));
            } catch (Exception e) {
                LOG.error("Couldn't generate a code signature, encountered an error for entry " + file.getAbsolutePath(), e);
                throw new RuntimeException("Couldn't generate a code signature, encountered an error for entry " + file.getAbsolutePath(), e);
            }
        }
    }
}
