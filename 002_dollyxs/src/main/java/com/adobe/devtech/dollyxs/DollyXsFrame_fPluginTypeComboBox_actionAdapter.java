/*
 * Turns the frame's UI plugin controls on when the UI plugin type is chosen and off for the model
 * plugin type. Any other value leaves them unchanged.
 */
package com.adobe.devtech.dollyxs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DollyXsFrame_fPluginTypeComboBox_actionAdapter implements java.awt.event.ActionListener 
{
	DollyXsFrame fAdaptee;

	DollyXsFrame_fPluginTypeComboBox_actionAdapter(DollyXsFrame adaptee) 
	{
        this.fAdaptee = adaptee;
    }

	public void actionPerformed(ActionEvent e) 
	{
		String type = (String)fAdaptee.fPluginTypeComboBox.getSelectedItem();
		if (type.equals(DollyXsData.UIPLUGIN)) fAdaptee.EnableUIPluginControls(true);
		if (type == DollyXsData.MODELPLUGIN) fAdaptee.EnableUIPluginControls(false);
     }
}
