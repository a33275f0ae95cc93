/*
 * Forwards Cancel button clicks to the frame's cancel handler.
 */
package com.adobe.devtech.dollyxs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DollyXsFrame_fCancelButton_actionAdapter implements java.awt.event.ActionListener {
  DollyXsFrame adaptee;

  DollyXsFrame_fCancelButton_actionAdapter(DollyXsFrame adaptee) {
    this.adaptee = adaptee;
  }

  public void actionPerformed(ActionEvent e) {
    adaptee.fCancelButton_actionPerformed(e);
  }
}
