/*
 * Forwards OK button clicks to the frame's OK handler.
 */
package com.adobe.devtech.dollyxs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DollyXsFrame_fOKButton_actionAdapter implements java.awt.event.ActionListener {
  DollyXsFrame adaptee;

  DollyXsFrame_fOKButton_actionAdapter(DollyXsFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.fOKButton_actionPerformed(e);
  }
}
