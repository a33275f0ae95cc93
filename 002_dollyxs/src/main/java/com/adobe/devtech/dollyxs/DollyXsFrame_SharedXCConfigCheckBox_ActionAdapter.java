/*
 * Matches the enabled state of the shared, debug and release xcconfig rows to the Mac check box.
 * Each row has a label, a text field and a browse button.
 */
package com.adobe.devtech.dollyxs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DollyXsFrame_SharedXCConfigCheckBox_ActionAdapter implements ActionListener 
{
  DollyXsFrame fAdaptee;

  DollyXsFrame_SharedXCConfigCheckBox_ActionAdapter(DollyXsFrame adaptee) 
  {
    fAdaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) 
  {
	 boolean newState = fAdaptee.fMacSpecifyXCConfigCheckBox.isSelected();
     fAdaptee.fMacXCConfigLabel.setEnabled(newState);
     fAdaptee.fMacXCConfigTextField.setEnabled(newState);
     fAdaptee.fMacXCConfigButton.setEnabled(newState);
     fAdaptee.fMacDebugXCConfigLabel.setEnabled(newState);
     fAdaptee.fMacDebugXCConfigTextField.setEnabled(newState);
     fAdaptee.fMacDebugXCConfigButton.setEnabled(newState);
     fAdaptee.fMacReleaseXCConfigLabel.setEnabled(newState);
     fAdaptee.fMacReleaseXCConfigTextField.setEnabled(newState);
     fAdaptee.fMacReleaseXCConfigButton.setEnabled(newState);
  }
}
