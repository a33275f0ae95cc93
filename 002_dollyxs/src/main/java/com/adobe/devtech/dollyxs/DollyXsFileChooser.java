/*
 * Lets the user pick a file or directory and returns the choice either as a canonical absolute
 * path or, when the accessory check box is ticked, as a path relative to a base directory. The
 * constructors set the relative-path flags before building the accessory panel, because the panel
 * reads them to set its check box. setCurrentDirectory trims a starting path back to its deepest
 * existing directory. getRelativePath then turns the selected file into the returned string.
 */
package com.adobe.devtech.dollyxs;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;

public class DollyXsFileChooser extends JFileChooser 
{
	private static final long serialVersionUID = 1;
	
	/**
	 * When false, no accessory panel is created and getRelativePath always returns the absolute
	 * canonical path.
	 */
	boolean fSupportsRelativePaths = false;
	/**
	 * Initial state of the check box; it must be set before PathTypePanel is built.
	 */
	boolean fIsRelative = false;
	PathTypePanel fRelativePanel;
	
	public DollyXsFileChooser()
	{
		super();
	}
	
	public DollyXsFileChooser(boolean supportsRelativePaths) throws IOException
	{
		this(null, supportsRelativePaths, false, null);
	}
	
	public DollyXsFileChooser(String path, boolean supportsRelativePaths, boolean isRelative, String basePath) throws IOException
	{
		super();
		fSupportsRelativePaths = supportsRelativePaths;
		fIsRelative = isRelative;
		// A null path becomes an empty one, which is not absolute, so the current directory is
		// changed only through the relative branch or left at the chooser's default.
		File file = new File(path == null ? "" : path);
		if (file.isAbsolute()) setCurrentDirectory(file);
		else if (supportsRelativePaths && isRelative)
			setCurrentDirectory(new File(basePath+File.separator+path).getCanonicalFile());			
		if (fSupportsRelativePaths)
		{
			fRelativePanel = new PathTypePanel();
			setAccessory(fRelativePanel);
		}
	}
	
	/**
	 * Walks the path one component at a time and keeps the longest prefix that is an existing
	 * directory. This lets a file path or a missing directory still open the chooser near it. For
	 * example, "/home/u/proj/x.txt" splits to ["", "home", "u", "proj", "x.txt"] and stops at
	 * "/home/u/proj".
	 */
	public void setCurrentDirectory(File file)
	{
		if (file != null && !file.isDirectory())
		{
			String path = file.getAbsolutePath();
			String currentDirectory = "";
			String slash = DollyXs.IsWindows() ? "\\" : "/";
			String[] fields = path.split(DollyXs.IsWindows() ? "\\\\" : "/" );
			for (int i=0; i<fields.length; i++) 
			{
				String testDirectory = currentDirectory;
				if (i>0) testDirectory+=slash;
				testDirectory+=fields[i];
				// The first component is tested with a trailing separator so that "" tests "/" and
				// "C:" tests "C:\".
				File testFile = new File(i == 0 ? testDirectory + slash : testDirectory); // the root's field is empty on Unix
				if (!testFile.isDirectory()) break;
				currentDirectory = testDirectory;
			}
			// When only the root survived, the separator is added back, so "" becomes "/" and "C:"
			// becomes "C:\".
			file = new File(currentDirectory.contains(slash) ? currentDirectory : currentDirectory + slash);
		}
		super.setCurrentDirectory(file);
	}
	
	public String getRelativePath(String basePath) throws IOException
	{
		String slash = DollyXs.IsWindows() ? "\\" : "/";
		File selectedFile = getSelectedFile();
		String selectedPath = selectedFile.getCanonicalPath();
		if (fSupportsRelativePaths && fRelativePanel.fCheckBox.isSelected())
		{
			File baseDir = new File (basePath);
			basePath = baseDir.getCanonicalPath();
			// Selecting the base directory itself yields ".".
			if (basePath.equals(selectedPath)) selectedPath = ".";
			else
			{
				String pattern = DollyXs.IsWindows() ? "\\\\" : "/";
				String[] baseFields = basePath.split(pattern);
				String[] selectedFields = selectedPath.split(pattern);
				int minFieldLength = baseFields.length;
				int index;
				// Counts the leading components shared by both paths.
				for (index = 0; index<baseFields.length && index<selectedFields.length; index++)
					if (baseFields[index].compareTo(selectedFields[index]) != 0) break;
				// On Unix both paths start with an empty field, so index is at least 1. On
				// Windows, different drive letters leave index at 0 and the absolute path is kept.
				if (index != 0) //at least common root directory name
				{
					String relativePath = "";			
					// Climbs one level for each base component past the shared prefix; e.g. base
					// "/a/b/c" and selection "/a/b/d/e" share 3 fields, giving "../" and then
					// "d/e", so "../d/e".
					for (int i=minFieldLength; i>index; i--) relativePath += ".." + slash;			
					for (int i=index; i<selectedFields.length; i++) 
					{
						relativePath+=selectedFields[i];
						if (i+1<selectedFields.length) relativePath+=slash;
					}							
					selectedPath = relativePath;
				}
			}
		}
		// Drops a trailing separator unless the whole path is that one character, such as "/".
		if (selectedPath.endsWith(slash) && selectedPath.length()>1)
			 selectedPath = selectedPath.substring(0, selectedPath.length()-1);
		return selectedPath;
	}
	
	public void AddExtensionFilter(String name, String[] extensions)
	{
		addChoosableFileFilter(new ExtensionFilter(name, extensions));
	}
	
	/**
	 * Accepts directories, so the user can still navigate, and files whose lower-cased name ends
	 * with one of the extension strings. The extensions are lower-cased once when the filter is
	 * built.
	 */
	private class ExtensionFilter extends FileFilter
	{
		String[] fExtensions;
		String fName;
		
		public ExtensionFilter(String name, String[] extensions)
		{
			fName = name;
			fExtensions = new String[extensions.length];
			for (int i=0; i<extensions.length; i++)
				fExtensions[i] = extensions[i].toLowerCase();
		}
		
		public boolean accept(File file)
		{
	      if (file.isDirectory()) return true;
	      String file_name = file.getName().toLowerCase();
	      for (int i=0; i<fExtensions.length; i++)
	         if (file_name.endsWith(fExtensions[i])) return true;
	         return false;
		}

		public String getDescription()
		{
			return (fName == null ? "unknown" : fName);
		}
	}

	/**
	 * Accessory shown beside the file list, holding the check box that getRelativePath reads.
	 */
	private class PathTypePanel extends JPanel implements PropertyChangeListener
	{
		private static final long serialVersionUID = 1;
		
		JPanel fPanel;
		JCheckBox fCheckBox;
		JLabel fLabel;
		
		PathTypePanel()
		{
			super();
			setLayout(new BorderLayout());
			fCheckBox = new JCheckBox();
			fCheckBox.setText("Save Path Relative to Project");
			// Reads the outer fIsRelative, which the constructor sets before creating this panel.
			fCheckBox.setSelected(fIsRelative);
			add(fCheckBox, BorderLayout.SOUTH);
			
			fPanel = new JPanel(new BorderLayout());
			fLabel = new JLabel();
			fLabel.setText("DollyXs Path Option:");
			fLabel.setHorizontalAlignment(SwingConstants.CENTER);
			fPanel.add(fLabel, BorderLayout.SOUTH);			
			add(fPanel, BorderLayout.CENTER);
		}
		
		public void propertyChange(PropertyChangeEvent evt) //implements PropertyChangeListener 
		{
	    }
	}
}
