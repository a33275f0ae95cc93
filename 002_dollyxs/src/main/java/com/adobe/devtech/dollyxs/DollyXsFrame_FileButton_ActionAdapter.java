/*
 * Handles the frame's browse buttons. fButtonID picks the target text field. Project directories
 * go straight to GetDirectory. Other fields go through handleRelativeButtons, which uses the
 * matching platform's project directory as the base for relative paths. A new path is written back
 * only when it is non-empty, because an empty result means the dialog was cancelled or an error
 * was shown.
 */
package com.adobe.devtech.dollyxs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

class DollyXsFrame_FileButton_ActionAdapter implements ActionListener 
{
  DollyXsFrame fAdaptee;
  int fButtonID;

  DollyXsFrame_FileButton_ActionAdapter(DollyXsFrame adaptee, int buttonID) 
  {
    fAdaptee = adaptee;
    fButtonID = buttonID;
  }

  public String GetDirectory() { return GetDirectory(null, false, false, null); }
  public String GetDirectory(String path) { return GetDirectory(path, false, false, null); }
  /**
   * Opens a directory-only chooser and returns getRelativePath's result on approval. It returns ""
   * on cancel or when nothing was selected. Any exception is reported in an error dialog, and ""
   * is returned.
   */
  public String GetDirectory(String path, boolean supportsRelativePaths, boolean isRelative, String basePath)
  {
      String newPath = "";  
      try
      {
    	   DollyXsFileChooser fileChooser = new DollyXsFileChooser(path, supportsRelativePaths, isRelative, basePath);
           fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
           int result = fileChooser.showOpenDialog(fAdaptee);
           if(result == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null)
           {
        	   newPath = fileChooser.getRelativePath(basePath);
           }
      }
      catch(Exception ex) { JOptionPane.showMessageDialog(fAdaptee, ex.toString(), "DollyXs", JOptionPane.ERROR_MESSAGE); }
      return newPath;
  }

  /**
   * Same as GetDirectory but selects files only, adding an extension filter when filterName is
   * non-null.
   */
  public String GetFile(String path, boolean supportsRelativePaths, boolean isRelative, String basePath, String filterName, String[] extensions)
  {
      String newPath = "";  
      try
      {
    	   DollyXsFileChooser fileChooser = new DollyXsFileChooser(path, supportsRelativePaths, isRelative, basePath);
           fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
           if (filterName != null) fileChooser.AddExtensionFilter(filterName, extensions); //"*.rsp", new String[] {"rsp"}
           int result = fileChooser.showOpenDialog(fAdaptee);
           if(result == JFileChooser.APPROVE_OPTION && fileChooser.getSelectedFile() != null)
           {
        	   newPath = fileChooser.getRelativePath(basePath);
           }
      }
      catch(Exception ex) { JOptionPane.showMessageDialog(fAdaptee, ex.toString(), "DollyXs", JOptionPane.ERROR_MESSAGE); }
      return newPath;
  }
  
  public void handleRelativeButtons(JTextField dirField, JTextField referenceField, boolean isDirectory, String filterName, String[] extensions)
  {
	  // Treats the field's text as relative unless it names an existing absolute path, so an empty
	  // or missing path starts the dialog in relative mode.
	  boolean isRelative = true;
	  String path = dirField.getText();
      File file = new File(path);
      if (file != null && file.exists() && file.isAbsolute()) isRelative = false;
      String newPath;
      if (isDirectory) newPath = GetDirectory(path, true, isRelative, referenceField.getText());
      else
      {
    	  // For files, the dialog opens in the text's parent part; e.g. "rsp\odfrc.rsp" gives
    	  // "rsp", resolved against the project directory. With no separator, the project
    	  // directory itself is used.
    	  int slashIndex = path.lastIndexOf(File.separator);
    	  String basePath = (slashIndex >= 0) ? path.substring(0, slashIndex) : referenceField.getText();
          newPath = GetFile(basePath, true, isRelative, referenceField.getText(), filterName, extensions);   
      }
      // An empty result leaves the field unchanged.
      if (!newPath.equals("")) dirField.setText(newPath);       
  }
  
  public void actionPerformed(ActionEvent e) 
  {
	  String path;
      switch (fButtonID)
      {
      case 1: //WinProject
    	  path = fAdaptee.fWinProjectDirTextField.getText();
    	  // An empty project directory falls back to the Mac project directory as the starting
    	  // point.
    	  if (path.equals("") || path == null) path = fAdaptee.fMacProjectDirTextField.getText();
    	  path = GetDirectory(path);  
    	  if (!path.equals("")) fAdaptee.fWinProjectDirTextField.setText(path);
    	  break;
      case 2: //WinHeader   
    	  // The Windows fields use the Windows project directory as their relative base; the Mac
    	  // fields below use the Mac one.
    	  handleRelativeButtons(fAdaptee.fWinHeaderDirTextField, fAdaptee.fWinProjectDirTextField, true, null, null);
    	  break;
      case 3: //WinSDK
    	  handleRelativeButtons(fAdaptee.fWinSDKDirTextField, fAdaptee.fWinProjectDirTextField, true, null, null);
    	  break;
      case 4: //WinSource
    	  handleRelativeButtons(fAdaptee.fWinSourceDirTextField, fAdaptee.fWinProjectDirTextField, true, null, null);
    	  break;
      case 5: //WinDebugTarget
    	  handleRelativeButtons(fAdaptee.fWinDebugTargetDirTextField, fAdaptee.fWinProjectDirTextField, true, null, null);
    	  break;
      case 6: //WinReleaseTarget
    	  handleRelativeButtons(fAdaptee.fWinReleaseTargetDirTextField, fAdaptee.fWinProjectDirTextField, true, null, null);
    	  break;
      case 7: //WinDebugInt
    	  handleRelativeButtons(fAdaptee.fWinDebugIntFilesTextField, fAdaptee.fWinProjectDirTextField, true, null, null);
    	  break;
      case 8: //WinReleaseInt
    	  handleRelativeButtons(fAdaptee.fWinReleaseIntFilesTextField, fAdaptee.fWinProjectDirTextField, true, null, null);
    	  break;
      case 9: //MacProject
    	  path = fAdaptee.fMacProjectDirTextField.getText();
    	  // Mirror of case 1: falls back to the Windows project directory.
    	  if (path.equals("") || path == null) path = fAdaptee.fWinProjectDirTextField.getText();
    	  path = GetDirectory(path);  
    	  if (!path.equals("")) fAdaptee.fMacProjectDirTextField.setText(path);
    	  break;
      case 10: //MacHeader
    	  handleRelativeButtons(fAdaptee.fMacHeaderDirTextField, fAdaptee.fMacProjectDirTextField, true, null, null);
    	  break;
      case 11: //MacSDK   
    	  handleRelativeButtons(fAdaptee.fMacSDKDirTextField, fAdaptee.fMacProjectDirTextField, true, null, null);
    	  break;
      case 12: //MacSource   
    	  handleRelativeButtons(fAdaptee.fMacSourceDirTextField, fAdaptee.fMacProjectDirTextField, true, null, null);
    	  break;
      case 13: //MacDebugTarget   
    	  handleRelativeButtons(fAdaptee.fMacDebugTargetDirTextField, fAdaptee.fMacProjectDirTextField, true, null, null);
    	  break;
      case 14: //MacReleaseTarget   
    	  handleRelativeButtons(fAdaptee.fMacReleaseTargetDirTextField, fAdaptee.fMacProjectDirTextField, true, null, null);
    	  break;
      case 15: //WinOdfRspTextField
    	  // IDs 15 and 16 pick files with an rsp filter, IDs 17 to 19 pick xcconfig files, and the
    	  // rest pick directories.
    	  handleRelativeButtons(fAdaptee.fWinOdfrcRspTextField, fAdaptee.fWinProjectDirTextField, false, "*.rsp", new String[] {"rsp"});
    	  break;
      case 16: //fWinCppRspTextField
    	  handleRelativeButtons(fAdaptee.fWinCppRspTextField, fAdaptee.fWinProjectDirTextField, false, "*.rsp", new String[] {"rsp"});
    	  break;
      case 17: //fMacXCConfigTextField
    	  handleRelativeButtons(fAdaptee.fMacXCConfigTextField, fAdaptee.fMacProjectDirTextField, false, "*.xcconfig", new String[] {"xcconfig"});
    	  break;
      case 18: //fMacDebugXCConfigTextField
    	  handleRelativeButtons(fAdaptee.fMacDebugXCConfigTextField, fAdaptee.fMacProjectDirTextField, false, "*.xcconfig", new String[] {"xcconfig"});
    	  break;
      case 19: //fMacReleaseXCConfigTextField
    	  handleRelativeButtons(fAdaptee.fMacReleaseXCConfigTextField, fAdaptee.fMacProjectDirTextField, false, "*.xcconfig", new String[] {"xcconfig"});
    	  break;
      case 20: //WinDebugTarget x64
    	  handleRelativeButtons(fAdaptee.fWinDebugTargetDirTextFieldX64, fAdaptee.fWinProjectDirTextField, true, null, null);
    	  break;
      case 21: //WinReleaseTarget x64
    	  handleRelativeButtons(fAdaptee.fWinReleaseTargetDirTextFieldX64, fAdaptee.fWinProjectDirTextField, true, null, null);
    	  break;
      case 22: //WinDebugInt x64
    	  handleRelativeButtons(fAdaptee.fWinDebugIntFilesTextFieldX64, fAdaptee.fWinProjectDirTextField, true, null, null);
    	  break;
      case 23: //WinReleaseInt x64
    	  handleRelativeButtons(fAdaptee.fWinReleaseIntFilesTextFieldX64, fAdaptee.fWinProjectDirTextField, true, null, null);
      // IDs without a case do nothing.
      default:
    	  break;
      }
  }
}
