/*
 * Keeps the plugin type combo box in line with the product choice. The selected product item may
 * list several products separated by commas. If any trimmed entry is the server product, the
 * plugin type is forced to the model plugin and locked. Otherwise the combo box is re-enabled.
 */
package com.adobe.devtech.dollyxs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DollyXsFrame_fProductTypeComboBox_actionAdapter implements java.awt.event.ActionListener 
{
	DollyXsFrame fAdaptee;

	DollyXsFrame_fProductTypeComboBox_actionAdapter(DollyXsFrame adaptee) 
	{
        this.fAdaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) 
    {
        String s = "";
        boolean foundServer = false;
        
        String pType = (String)fAdaptee.fProductTypeComboBox.getSelectedItem();
        // E.g. "A, B" splits to "A" and " B", and trimming makes the comparison exact.
        String[] pTypes = pType.split(",");
        for (int i=0; i<pTypes.length; i++)
        {
          s = pTypes[i];
          s = s.trim();
          if (s.equals(DollyXsData.INDESIGNSERVERPRODUCT))
          {
        	  fAdaptee.fPluginTypeComboBox.setSelectedItem(DollyXsData.MODELPLUGIN);
        	  fAdaptee.fPluginTypeComboBox.disable();
        	  foundServer = true;
          }
        }
        // Re-enables the combo only after checking every entry, so one matching entry anywhere in
        // the list keeps it locked.
        if (!foundServer) fAdaptee.fPluginTypeComboBox.enable();
    }
}
