/*
 * Tests the plug-in generator through its command line, run as a separate java process, and
 * through its window, driven by the frame's package-visible fields. Each test generates into a "My
 * Project" folder inside a fresh temporary directory, using the templates under the stubs SDK, and
 * checks the written ID.h and paths.txt. The window tests click buttons on the event thread, poll
 * for the modal dialog that opens, then close it and read its message. The cancel test runs this
 * class's own main in a child process to observe its exit status.
 */
package com.adobe.devtech.dollyxs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The window tests need a display: run them under Xvfb (xvfb-run). */
class DollyXsTest
{
    /**
     * This path is resolved against the working directory, so the tests must run from a folder
     * that sits beside stubs.
     */
    private static final String SDK = Path.of("../stubs/sdk").toAbsolutePath().normalize().toString();

    @TempDir
    Path dir;

    private String project()
    {
        // The space in the folder name tests escaping: paths.txt must show the project path with
        // each space written as a backslash and a space.
        return dir.resolve("My Project").toString();
    }

    private void assertGenerated() throws Exception
    {
        // The macro name joins the short name MyPl with PrefixNumber. The source line keeps its
        // space unescaped, while the project line escapes it.
        assertTrue(Files.readString(Path.of(project(), "ID.h")).contains("#define kMyPlPrefixNumber 0x1A2b00"));
        assertEquals("source=" + project() + "/source\nproject=" + project().replace(" ", "\\ ") + "\n",
                Files.readString(Path.of(project(), "paths.txt")));
    }

    /** Runs a class of the test class path in a new program; returns its exit status and output. */
    private static String[] run( String mainClass, String... args ) throws Exception
    {
        // The child uses this JVM's class path, so it sees the same compiled classes and stubs;
        // "java" is looked up on the PATH.
        String[] cmd = { "java", "-cp", System.getProperty("java.class.path"), mainClass };
        ProcessBuilder pb = new ProcessBuilder(cat(cmd, args)).redirectErrorStream(true);
        Process p = pb.start();
        // The output is read to its end before waitFor, so the child cannot stall on a full pipe;
        // stderr is already merged into it.
        String out = new String(p.getInputStream().readAllBytes());
        return new String[] { String.valueOf(p.waitFor()), out };
    }

    private static String[] cat( String[] a, String[] b )
    {
        // copyOf pads the new array with nulls, and arraycopy then fills the tail with b.
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private File settings( String shortName, String prefixID ) throws Exception
    {
        // Only these attributes are given. mac-source-dir is relative and comes out as the source
        // folder under the project in paths.txt.
        String xml = "<Code long-name=\"MyPlugin\" short-name=\"" + shortName + "\" prefix-id=\"" + prefixID
                + "\" author=\"Me\" product-type=\"kInDesignProduct\" plugin-type=\"kUIPlugIn\""
                + " mac-project-dir=\"" + project() + "\" win-project-dir=\"" + project() + "\""
                + " mac-sdk-dir=\"" + SDK + "\" mac-source-dir=\"source\"/>";
        return Files.writeString(dir.resolve("settings.xml"), xml).toFile();
    }

    @Test
    void commandLineWritesTheTemplatesResults() throws Exception
    {
        // Exit status "0", and the output lists each written file on its own line in this order.
        String[] result = run(DollyXs.class.getName(), settings("MyPl", "0x1A2b00").getPath());
        assertEquals("0", result[0], result[1]);
        assertTrue(result[1].contains(project() + "/ID.h\n" + project() + "/paths.txt\n"), result[1]);
        assertGenerated();
    }

    @Test
    void commandLineRefusesInvalidSettingsAndWritesNothing() throws Exception
    {
        // Both the whitespace and prefix errors must be reported in one run, with status 1, and
        // the project folder must not be created.
        String[] result = run(DollyXs.class.getName(), settings("My Pl", "1A2b").getPath());
        assertEquals("1", result[0]);
        assertTrue(result[1].contains("The short name must not contain whitespace"), result[1]);
        assertTrue(result[1].contains("\"prefix-id\" must be a hexadecimal"), result[1]);
        assertFalse(new File(project()).exists());
    }

    @Test
    void generateNamesAMissingTemplatesFolder() throws Exception
    {
        // Every key maps to "" except the SDK and project dirs. The expected message shows the
        // relative "nosdk" resolved under the project dir.
        DollyXsData data = DollyXs.NewData(key -> key.equals(DollyXsData.MACSDKDIR) ? "nosdk" : key.equals(DollyXsData.MACPROJECTDIR) ? project() : "");
        Exception e = org.junit.jupiter.api.Assertions.assertThrows(Exception.class, () -> DollyXs.Generate(data));
        assertEquals("Cannot find the templates folder " + project() + "/nosdk/templates", e.getMessage());
    }

    /** Clicks the button and waits for the modal dialog it opens; returns the dialog's content. */
    private static JComponent click( AbstractButton button ) throws Exception
    {
        // The click is posted with invokeLater because the modal dialog blocks the event thread
        // until it closes; invokeAndWait would not return.
        SwingUtilities.invokeLater(button::doClick);
        // Polls up to 100 times at 100 ms, about 10 seconds, for any showing JDialog.
        for( int i = 0; i < 100; i++ )
        {
            Thread.sleep(100);
            for( Window w : Window.getWindows() )
                if( w instanceof JDialog && w.isShowing() )
                    return (JComponent) ((JDialog) w).getContentPane().getComponent(0);
        }
        throw new AssertionError("no dialog");
    }

    private static Object closeMessage( JComponent pane ) throws Exception
    {
        // Disposing on the event thread ends the modal dialog, so a later click can open a new
        // one.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
        return ((JOptionPane) pane).getMessage();
    }

    @Test
    void windowGeneratesOnOKAndShowsValidationErrors() throws Exception
    {
        DollyXsFrame frame = new DollyXsFrame();
        frame.setVisible(true);
        frame.fLongNameTextField.setText("MyPlugin");
        frame.fShortNameTextField.setText("My Pl");
        frame.fPrefixIDTextField.setText("0x1A2b00");
        frame.fAuthorTextField.setText("Me");
        frame.fMacProjectDirTextField.setText(project());
        frame.fWinProjectDirTextField.setText(project());
        frame.fMacSDKDirTextField.setText(SDK);
        frame.fMacSourceDirTextField.setText("source");
        // Ticking the rsp box while leaving its fields empty adds the CPP rsp error to the
        // whitespace error.
        frame.fWinSpecifyRspCheckBox.doClick();
        String errors = (String) closeMessage(click(frame.fOKButton));
        assertTrue(errors.contains("The short name must not contain whitespace"), errors);
        assertTrue(errors.contains("Please specify a CPP rsp file"), errors);
        assertTrue(frame.isDisplayable());
        assertFalse(new File(project()).exists());

        frame.fShortNameTextField.setText("MyPl");
        // Unticking the box means the empty rsp fields are no longer checked.
        frame.fWinSpecifyRspCheckBox.doClick();
        String written = (String) closeMessage(click(frame.fOKButton));
        assertTrue(written.contains(project() + "/paths.txt"), written);
        assertGenerated();
        frame.dispose();
    }

    @Test
    void productTypeAndCheckBoxesSwitchTheirControls() throws Exception
    {
        DollyXsFrame frame = new DollyXsFrame();
        // setSelectedItem fires the combo box's action listeners, just as a user's choice would.
        frame.fProductTypeComboBox.setSelectedItem(DollyXsData.INDESIGNMODELPRODUCT);
        assertEquals(DollyXsData.MODELPLUGIN, frame.fPluginTypeComboBox.getSelectedItem());
        assertFalse(frame.fPluginTypeComboBox.isEnabled());
        frame.fProductTypeComboBox.setSelectedItem(DollyXsData.INCOPYPRODUCT);
        assertTrue(frame.fPluginTypeComboBox.isEnabled());

        JComponent[] rsp = { frame.fWinOdfrcRspLabel, frame.fWinOdfrcRspButton, frame.fWinOdfrcRspTextField,
                frame.fWinCppRspLabel, frame.fWinCppRspButton, frame.fWinCppRspTextField };
        JComponent[] xcconfig = { frame.fMacXCConfigLabel, frame.fMacXCConfigTextField, frame.fMacXCConfigButton,
                frame.fMacDebugXCConfigLabel, frame.fMacDebugXCConfigTextField, frame.fMacDebugXCConfigButton,
                frame.fMacReleaseXCConfigLabel, frame.fMacReleaseXCConfigTextField, frame.fMacReleaseXCConfigButton };
        // Both groups start disabled, and ticking one box must leave the other group disabled.
        for( JComponent c : rsp ) assertFalse(c.isEnabled());
        for( JComponent c : xcconfig ) assertFalse(c.isEnabled());
        frame.fWinSpecifyRspCheckBox.doClick();
        for( JComponent c : rsp ) assertTrue(c.isEnabled());
        for( JComponent c : xcconfig ) assertFalse(c.isEnabled());
        frame.fMacSpecifyXCConfigCheckBox.doClick();
        for( JComponent c : xcconfig ) assertTrue(c.isEnabled());
        frame.dispose();
    }

    /** The browse button wired to the file button listener of that id. */
    private static AbstractButton browseButton( Container container, int id )
    {
        // Depth-first search through nested containers; null means no button in this subtree has
        // that id.
        for( Component child : container.getComponents() )
        {
            if( child instanceof AbstractButton )
                for( ActionListener l : ((AbstractButton) child).getActionListeners() )
                    if( l instanceof DollyXsFrame_FileButton_ActionAdapter && ((DollyXsFrame_FileButton_ActionAdapter) l).fButtonID == id )
                        return (AbstractButton) child;
            if( child instanceof Container && browseButton((Container) child, id) != null )
                return browseButton((Container) child, id);
        }
        return null;
    }

    @Test
    void browseSavesAPathRelativeToTheProject() throws Exception
    {
        // The project folder is created first, and the sdk folder sits beside it, so the relative
        // path climbs one level.
        Files.createDirectories(Path.of(project()));
        File sdk = Files.createDirectories(dir.resolve("sdk")).toFile();
        DollyXsFrame frame = new DollyXsFrame();
        frame.setVisible(true);
        frame.fMacProjectDirTextField.setText(project());
        // Id 11 is the Browse button of the Mac SDK Dir row.
        JFileChooser chooser = (JFileChooser) click(browseButton(frame, 11));
        JCheckBox relative = (JCheckBox) ((JPanel) chooser.getAccessory()).getComponent(0);
        assertEquals("Save Path Relative to Project", relative.getText());
        // The chooser is changed on the event thread; approving it closes the dialog and lets the
        // listener fill the field.
        SwingUtilities.invokeAndWait(() -> {
            relative.setSelected(true);
            chooser.setSelectedFile(sdk);
            chooser.approveSelection();
        });
        // Waits up to 50 times 100 ms for the field to change from empty.
        for( int i = 0; i < 50 && frame.fMacSDKDirTextField.getText().equals(""); i++ ) Thread.sleep(100);
        // The project is dir/My Project and the chosen folder is dir/sdk, so the saved relative
        // path is ../sdk.
        assertEquals("../sdk", frame.fMacSDKDirTextField.getText());
        frame.dispose();
        assertTrue(new DollyXsFileChooser(true).getAccessory() instanceof JPanel, "a chooser given no path offers the relative option too");
    }

    /** Opens the window as the program does and presses Cancel; the test below expects this program to end with 0. */
    public static void main( String[] args ) throws Exception
    {
        DollyXs.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {
            for( Frame f : Frame.getFrames() )
                if( f instanceof DollyXsFrame ) ((DollyXsFrame) f).fCancelButton.doClick();
        });
        // Cancel calls System.exit(0), so reaching this line and exiting with 3 shows that Cancel
        // did not end the program.
        System.exit(3);
    }

    @Test
    void cancelEndsTheProgram() throws Exception
    {
        // Runs main above in its own process, since exiting there would otherwise stop the test
        // JVM.
        assertEquals("0", run(DollyXsTest.class.getName())[0]);
    }
}
