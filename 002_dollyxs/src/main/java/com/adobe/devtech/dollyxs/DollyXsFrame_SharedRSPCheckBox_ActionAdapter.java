/*
 * Enables or disables both shared rsp rows, each with a label, a text field and a browse button,
 * so that they match the state of the Windows "specify rsp" check box.
 */
package com.adobe.devtech.dollyxs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DollyXsFrame_SharedRSPCheckBox_ActionAdapter implements ActionListener 
{
  DollyXsFrame fAdaptee;

  DollyXsFrame_SharedRSPCheckBox_ActionAdapter(DollyXsFrame adaptee) 
  {
    fAdaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) 
  {
	 boolean newState = fAdaptee.fWinSpecifyRspCheckBox.isSelected();
     fAdaptee.fWinOdfrcRspLabel.setEnabled(newState);
     fAdaptee.fWinOdfrcRspButton.setEnabled(newState);
     fAdaptee.fWinOdfrcRspTextField.setEnabled(newState);
     fAdaptee.fWinCppRspLabel.setEnabled(newState);
     fAdaptee.fWinCppRspButton.setEnabled(newState);
     fAdaptee.fWinCppRspTextField.setEnabled(newState);
  }
}
