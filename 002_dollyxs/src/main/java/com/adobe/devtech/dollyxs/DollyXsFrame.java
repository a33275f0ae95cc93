/*
 * The generator's window: one tab of general settings, one of Windows and one of Mac settings,
 * each a column of labelled controls, with OK and Cancel below. The listener classes
 * DollyXsFrame_* reach the controls through the package-visible fields.
 */
package com.adobe.devtech.dollyxs;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Builds all three tabs in the constructor and records each setting's control in fControls under
 * its DollyXsData key. On OK it reads those values back by key through GetValue, then validates
 * and generates. The adapter classes call the package-visible handlers and fields.
 */
public class DollyXsFrame extends JFrame
{
    private static final long serialVersionUID = 1;

    // General
    JTextField fLongNameTextField = new JTextField(30);
    JTextField fShortNameTextField = new JTextField(30);
    JTextField fPrefixIDTextField = new JTextField(30);
    JTextField fAuthorTextField = new JTextField(30);
    /**
     * GetValue casts the selected item to String, so every item in these boxes must be a String;
     * the items are the DollyXsData constants.
     */
    JComboBox fProductTypeComboBox = new JComboBox(new String[] { DollyXsData.INDESIGNPRODUCT,
            DollyXsData.INCOPYPRODUCT, DollyXsData.INDESIGNSERVERPRODUCT,
            DollyXsData.INDESIGNANDINCOPYPRODUCT, DollyXsData.INDESIGNMODELPRODUCT });
    JComboBox fPluginTypeComboBox = new JComboBox(new String[] { DollyXsData.UIPLUGIN, DollyXsData.MODELPLUGIN });

    // Windows
    JTextField fWinProjectDirTextField = new JTextField(30);
    JTextField fWinSDKDirTextField = new JTextField(30);
    JTextField fWinSourceDirTextField = new JTextField(30);
    JTextField fWinHeaderDirTextField = new JTextField(30);
    JTextField fWinDebugTargetDirTextField = new JTextField(30);
    JTextField fWinReleaseTargetDirTextField = new JTextField(30);
    JTextField fWinDebugIntFilesTextField = new JTextField(30);
    JTextField fWinReleaseIntFilesTextField = new JTextField(30);
    JTextField fWinDebugTargetDirTextFieldX64 = new JTextField(30);
    JTextField fWinReleaseTargetDirTextFieldX64 = new JTextField(30);
    JTextField fWinDebugIntFilesTextFieldX64 = new JTextField(30);
    JTextField fWinReleaseIntFilesTextFieldX64 = new JTextField(30);
    /**
     * The check box is added with a null key, so it is not in fControls; its state reaches
     * validation only through isSelected in fOKButton_actionPerformed.
     */
    JCheckBox fWinSpecifyRspCheckBox = new JCheckBox("Specify shared rsp files");
    /**
     * The labels and Browse buttons of the rsp and xcconfig rows are fields, not built inside
     * AddRow, so the check box listeners can enable and disable them together with their text
     * fields.
     */
    JLabel fWinOdfrcRspLabel = new JLabel("Odfrc rsp File:");
    JTextField fWinOdfrcRspTextField = new JTextField(30);
    JButton fWinOdfrcRspButton = new JButton("Browse...");
    JLabel fWinCppRspLabel = new JLabel("Cpp rsp File:");
    JTextField fWinCppRspTextField = new JTextField(30);
    JButton fWinCppRspButton = new JButton("Browse...");

    // Mac
    JTextField fMacProjectDirTextField = new JTextField(30);
    JTextField fMacSDKDirTextField = new JTextField(30);
    JTextField fMacSourceDirTextField = new JTextField(30);
    JTextField fMacHeaderDirTextField = new JTextField(30);
    JTextField fMacDebugTargetDirTextField = new JTextField(30);
    JTextField fMacReleaseTargetDirTextField = new JTextField(30);
    JComboBox fMacTargetTypeComboBox = new JComboBox(new String[] { DollyXsData.MACINTELBINARY, DollyXsData.MACPLATFORMBINARY });
    JCheckBox fMacSpecifyXCConfigCheckBox = new JCheckBox("Specify shared xcconfig files");
    JLabel fMacXCConfigLabel = new JLabel("XCConfig File:");
    JTextField fMacXCConfigTextField = new JTextField(30);
    JButton fMacXCConfigButton = new JButton("Browse...");
    JLabel fMacDebugXCConfigLabel = new JLabel("Debug XCConfig File:");
    JTextField fMacDebugXCConfigTextField = new JTextField(30);
    JButton fMacDebugXCConfigButton = new JButton("Browse...");
    JLabel fMacReleaseXCConfigLabel = new JLabel("Release XCConfig File:");
    JTextField fMacReleaseXCConfigTextField = new JTextField(30);
    JButton fMacReleaseXCConfigButton = new JButton("Browse...");

    /**
     * Fields rather than locals so the adapters and tests can reach and click them.
     */
    JButton fOKButton = new JButton("OK");
    JButton fCancelButton = new JButton("Cancel");

    // The control of each DollyXsData key
    private Map<String, JComponent> fControls = new HashMap<String, JComponent>();

    public DollyXsFrame()
    {
        super("DollyXs");
        // Closing the window ends the whole program, the same as Cancel does.
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        JPanel general = new JPanel(new GridBagLayout());
        // A buttonID of 0 gives the row no Browse button (see the four-argument AddRow).
        AddRow(general, "Long Name:", DollyXsData.LONGNAME, fLongNameTextField, 0);
        AddRow(general, "Short Name:", DollyXsData.SHORTNAME, fShortNameTextField, 0);
        AddRow(general, "Prefix ID:", DollyXsData.PREFIXID, fPrefixIDTextField, 0);
        AddRow(general, "Author:", DollyXsData.AUTHOR, fAuthorTextField, 0);
        AddRow(general, "Product Type:", DollyXsData.PRODUCTTYPE, fProductTypeComboBox, 0);
        AddRow(general, "Plug-in Type:", DollyXsData.PLUGINTYPE, fPluginTypeComboBox, 0);

        JPanel win = new JPanel(new GridBagLayout());
        // Each nonzero buttonID adds a Browse button whose listener receives that id; the ids
        // across the tabs are distinct, and the tests find the Mac SDK button by id 11.
        AddRow(win, "Project Dir:", DollyXsData.WINPROJECTDIR, fWinProjectDirTextField, 1);
        AddRow(win, "SDK Dir:", DollyXsData.WINSDKDIR, fWinSDKDirTextField, 3);
        AddRow(win, "Source Dir:", DollyXsData.WINSOURCEDIR, fWinSourceDirTextField, 4);
        AddRow(win, "ID Header Dir:", DollyXsData.WINIDHEADERDIR, fWinHeaderDirTextField, 2);
        AddRow(win, "Debug Target Dir:", DollyXsData.WINDEBUGTARGETDIR, fWinDebugTargetDirTextField, 5);
        AddRow(win, "Release Target Dir:", DollyXsData.WINRELEASETARGETDIR, fWinReleaseTargetDirTextField, 6);
        AddRow(win, "Debug Intermediate Dir:", DollyXsData.WINDEBUGINTERMEDIATEDIR, fWinDebugIntFilesTextField, 7);
        AddRow(win, "Release Intermediate Dir:", DollyXsData.WINRELEASEINTERMEDIATEDIR, fWinReleaseIntFilesTextField, 8);
        AddRow(win, "x64 Debug Target Dir:", DollyXsData.WINDEBUGTARGETDIRX64, fWinDebugTargetDirTextFieldX64, 20);
        AddRow(win, "x64 Release Target Dir:", DollyXsData.WINRELEASETARGETDIRX64, fWinReleaseTargetDirTextFieldX64, 21);
        AddRow(win, "x64 Debug Intermediate Dir:", DollyXsData.WINDEBUGINTERMEDIATEDIRX64, fWinDebugIntFilesTextFieldX64, 22);
        AddRow(win, "x64 Release Intermediate Dir:", DollyXsData.WINRELEASEINTERMEDIATEDIRX64, fWinReleaseIntFilesTextFieldX64, 23);
        // The rsp rows go in their own bordered subpanel, which is then added to the Windows tab
        // as one full-width row.
        JPanel rsp = new JPanel(new GridBagLayout());
        rsp.setBorder(new DollyXsFrame_SharedRspBorder(5));
        // The six-argument overload is used here so that the label and button fields declared
        // above are the ones placed, and the check box listener can switch them.
        AddRow(rsp, fWinOdfrcRspLabel, DollyXsData.WINSPECIFICODFRCRSPFILE, fWinOdfrcRspTextField, fWinOdfrcRspButton, 15);
        AddRow(rsp, fWinCppRspLabel, DollyXsData.WINSPECIFICCPPRSPFILE, fWinCppRspTextField, fWinCppRspButton, 16);
        // With a null label and key the control spans the row and is kept out of fControls.
        AddRow(win, null, null, fWinSpecifyRspCheckBox, null, 0);
        AddRow(win, null, null, rsp, null, 0);

        JPanel mac = new JPanel(new GridBagLayout());
        AddRow(mac, "Project Dir:", DollyXsData.MACPROJECTDIR, fMacProjectDirTextField, 9);
        AddRow(mac, "SDK Dir:", DollyXsData.MACSDKDIR, fMacSDKDirTextField, 11);
        AddRow(mac, "Source Dir:", DollyXsData.MACSOURCEDIR, fMacSourceDirTextField, 12);
        AddRow(mac, "ID Header Dir:", DollyXsData.MACIDHEADERDIR, fMacHeaderDirTextField, 10);
        AddRow(mac, "Debug Target Dir:", DollyXsData.MACDEBUGTARGETDIR, fMacDebugTargetDirTextField, 13);
        AddRow(mac, "Release Target Dir:", DollyXsData.MACRELEASETARGETDIR, fMacReleaseTargetDirTextField, 14);
        AddRow(mac, "Target Type:", DollyXsData.MACTARGETTYPE, fMacTargetTypeComboBox, 0);
        JPanel xcconfig = new JPanel(new GridBagLayout());
        xcconfig.setBorder(new DollyXsFrame_SharedRspBorder(5));
        AddRow(xcconfig, fMacXCConfigLabel, DollyXsData.MACSPECIFICXCCONFIGFILE, fMacXCConfigTextField, fMacXCConfigButton, 17);
        AddRow(xcconfig, fMacDebugXCConfigLabel, DollyXsData.MACSPECIFICDEBUGXCCONFIGFILE, fMacDebugXCConfigTextField, fMacDebugXCConfigButton, 18);
        AddRow(xcconfig, fMacReleaseXCConfigLabel, DollyXsData.MACSPECIFICRELEASEXCCONFIGFILE, fMacReleaseXCConfigTextField, fMacReleaseXCConfigButton, 19);
        AddRow(mac, null, null, fMacSpecifyXCConfigCheckBox, null, 0);
        AddRow(mac, null, null, xcconfig, null, 0);

        // The rsp and xcconfig controls start disabled under their unticked boxes
        ActionListener rspListener = new DollyXsFrame_SharedRSPCheckBox_ActionAdapter(this);
        ActionListener xcconfigListener = new DollyXsFrame_SharedXCConfigCheckBox_ActionAdapter(this);
        // The listeners are called once directly with a null event, before they are registered, so
        // the enabled state matches the unticked boxes; the adapters therefore cannot rely on the
        // event.
        rspListener.actionPerformed(null);
        xcconfigListener.actionPerformed(null);
        fWinSpecifyRspCheckBox.addActionListener(rspListener);
        fMacSpecifyXCConfigCheckBox.addActionListener(xcconfigListener);
        // Choosing the InDesign model product sets the plug-in type to model and disables that
        // box; other products enable it again, as the tests check.
        fProductTypeComboBox.addActionListener(new DollyXsFrame_fProductTypeComboBox_actionAdapter(this));
        fPluginTypeComboBox.addActionListener(new DollyXsFrame_fPluginTypeComboBox_actionAdapter(this));
        fOKButton.addActionListener(new DollyXsFrame_fOKButton_actionAdapter(this));
        fCancelButton.addActionListener(new DollyXsFrame_fCancelButton_actionAdapter(this));

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("General", general);
        tabs.addTab("Windows", win);
        tabs.addTab("Mac", mac);
        JPanel buttons = new JPanel();
        buttons.add(fOKButton);
        buttons.add(fCancelButton);
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // pack sizes the frame to its contents but does not show it; callers must call setVisible.
        pack();
    }

    /**
     * Wraps the label text in a JLabel and creates a Browse button only when buttonID is nonzero.
     */
    private void AddRow( JPanel panel, String label, String key, JComponent control, int buttonID )
    {
        AddRow(panel, new JLabel(label), key, control, buttonID == 0 ? null : new JButton("Browse..."), buttonID);
    }

    // One row of the panel: label, control and browse button, each of them optional
    private void AddRow( JPanel panel, JLabel label, String key, JComponent control, JButton button, int buttonID )
    {
        GridBagConstraints c = new GridBagConstraints();
        // The row is the panel's component count, which grows by the label, control and button of
        // each row. For example, after a label and field the next row gets gridy 2, not 1; empty
        // grid rows take no height, so rows still stack in order.
        c.gridy = panel.getComponentCount();
        c.anchor = GridBagConstraints.WEST;
        if( label != null ) panel.add(label, c);
        // Without a label the control spans the whole row
        c.gridx = label == null ? 0 : 1;
        c.gridwidth = label == null ? 3 : 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The control takes all extra width; the button is added with weightx 0, so it keeps its
        // preferred size.
        c.weightx = 1;
        panel.add(control, c);
        // Only keyed rows are recorded; a second row with the same key would replace the first in
        // the map.
        if( key != null ) fControls.put(key, control);
        if( button != null )
        {
            // The shared file-button listener is told which button it serves through buttonID; for
            // example, id 11 fills the Mac SDK field.
            button.addActionListener(new DollyXsFrame_FileButton_ActionAdapter(this, buttonID));
            c.gridx = 2;
            c.weightx = 0;
            panel.add(button, c);
        }
    }

    // The value of a DollyXsData key: the text of its field or the item chosen in its box
    private String GetValue( String key )
    {
        // fControls holds only text fields and combo boxes, so a control that is not a combo box
        // is treated as a text field.
        JComponent control = fControls.get(key);
        if( control instanceof JComboBox ) return (String) ((JComboBox) control).getSelectedItem();
        return ((JTextField) control).getText();
    }

    void fOKButton_actionPerformed( ActionEvent e )
    {
        // NewData pulls each setting through GetValue, so the values are read from the controls at
        // the moment OK is pressed.
        DollyXsData data = DollyXs.NewData(this::GetValue);
        // The check box states are passed separately because they are not keyed controls. An empty
        // string means no errors; otherwise all messages arrive together in one string.
        String errors = data.ValidateForUI(fWinSpecifyRspCheckBox.isSelected(), fMacSpecifyXCConfigCheckBox.isSelected());
        if( !errors.equals("") )
        {
            // Returning here skips Generate, so invalid settings write nothing and the window
            // stays open for correction.
            JOptionPane.showMessageDialog(this, errors, "DollyXs", JOptionPane.ERROR_MESSAGE);
            return;
        }
        try
        {
            // Generate returns the written paths, which are listed under the heading.
            JOptionPane.showMessageDialog(this, "Written:\n" + DollyXs.Generate(data), "DollyXs", JOptionPane.INFORMATION_MESSAGE);
        }
        catch( Exception ex )
        {
            // Any failure from Generate, such as a missing templates folder, is shown by its
            // message and leaves the window open.
            JOptionPane.showMessageDialog(this, "Nothing written: " + ex.getMessage(), "DollyXs", JOptionPane.ERROR_MESSAGE);
        }
    }

    void fCancelButton_actionPerformed( ActionEvent e )
    {
        // The program exits with status 0, which the cancel test checks.
        dispose();
        System.exit(0);
    }

    void EnableUIPluginControls( boolean enable )
    {
        // DollyXsData keeps no setting that only a UI plug-in has, so the window has no control
        // for this to switch.
    }
}
