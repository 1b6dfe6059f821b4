/*
 * Drives the converter's Swing window. The tests load images, click buttons found by their text,
 * hand focus-lost events to text fields, and work file and error dialogs from a second thread. UI
 * actions run through invokeAndWait on the event dispatch thread. An empty invokeAndWait waits for
 * work already queued before the test asserts. After each action the tests check the shared
 * JSImage model, the preview pane and labels, and all windows are disposed after each test.
 */
package com.pelvedor.tojsimage;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvedor.jsimage.JSImage;
import com.pelvedor.jsimage.TestImages;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the window; needs a display (xvfb-run). */
class GuiTest
{
    @TempDir
    File m_dir;

    @AfterEach
    void closeWindows() throws Exception
    {
        // Disposing every window keeps frames and dialogs from one test out of later showingDialog
        // and Frame.getFrames searches.
        onEdt(() -> {
            for (Window w : Window.getWindows())
                w.dispose();
        });
    }

    private static void onEdt(Runnable r) throws Exception
    {
        // invokeAndWait blocks until r has run on the event thread, and it cannot be called from
        // that thread itself.
        SwingUtilities.invokeAndWait(r);
    }

    /** Every component of the given type under c, menu items included. */
    private static <T> List<T> all(Container c, Class<T> type)
    {
        // The search is depth first.
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(all((Container) child, type));
            // A JMenu keeps its items in its popup menu, not among its children, so the popup is
            // searched too.
            if (child instanceof JMenu)
                found.addAll(all(((JMenu) child).getPopupMenu(), type));
        }
        return found;
    }

    private static AbstractButton button(Container c, String text)
    {
        // The first match in search order wins; no match fails the test.
        for (AbstractButton b : all(c, AbstractButton.class))
            if (text.equals(b.getText()))
                return b;
        throw new AssertionError("no button " + text);
    }

    /** Waits for a modal dialog to show. */
    private static JDialog showingDialog() throws Exception
    {
        // Polls every 100 ms up to 100 times, about ten seconds, and returns the first showing
        // JDialog.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing())
                    return (JDialog) w;
        }
        throw new AssertionError("no dialog");
    }

    /** Opens a file dialog, picks f in it, presses Cancel and waits for what follows. */
    private static void cancelFileDialogWith(Runnable openDialog, File f) throws Exception
    {
        // A modal dialog blocks the call that opened it until it closes. The dialog is therefore
        // opened from a separate thread while this thread finds and cancels it.
        Thread opener = new Thread(() -> {
            try {
                onEdt(openDialog);
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
        });
        opener.start();
        JFileChooser chooser = all(showingDialog(), JFileChooser.class).get(0);
        onEdt(() -> {
            // A file is selected before Cancel so the test shows that a chosen file is ignored
            // once the dialog is cancelled.
            chooser.setSelectedFile(f);
            chooser.cancelSelection();
        });
        // Joining waits for openDialog to return. The empty event-thread call then lets events it
        // queued run.
        opener.join();
        onEdt(() -> { });
    }

    private ToJSImageGUI loaded(BufferedImage img) throws Exception
    {
        File f = TestImages.write(img, m_dir, "img.png");
        // A one-element array lets the lambda hand back the frame, since captured locals must be
        // effectively final.
        ToJSImageGUI[] gui = new ToJSImageGUI[1];
        onEdt(() -> gui[0] = new ToJSImageGUI());
        // The load is called from the test thread. The empty event-thread call that follows waits
        // for the UI work it queued.
        gui[0].loadSourceImage(f);
        onEdt(() -> { });
        return gui[0];
    }

    @Test
    void startingWithAnImageLoadsItAndEnablesTheMenus() throws Exception
    {
        File f = TestImages.write(TestImages.grayRamp(0, 99, 30), m_dir, "start.png");
        // -gui with a path opens the window with that image loaded.
        ToJSImage.main(new String[] { "-gui", f.getPath() });
        onEdt(() -> { });

        ToJSImageGUI gui = null;
        // Finds the visible converter frame among all frames.
        for (Frame frame : Frame.getFrames())
            if (frame instanceof ToJSImageGUI && frame.isVisible())
                gui = (ToJSImageGUI) frame;
        assertNotNull(gui);
        assertEquals("start.png", gui.getJSImage().getSourceFileName());
        assertTrue(button(gui, "Save Converted Image").isEnabled());
        assertTrue(button(gui, "Save Converted Image As...").isEnabled());
        List<ImageRequiredRadio> zooms = all(gui, ImageRequiredRadio.class);
        // All five zoom radio buttons must be enabled once an image is loaded.
        assertEquals(5, zooms.size());
        for (ImageRequiredRadio zoom : zooms)
            assertTrue(zoom.isEnabled());
    }

    @Test
    void loadShowsSourceAndPreviewAndKeepsItOnABadFileOrCancel() throws Exception
    {
        BufferedImage ramp = TestImages.grayRamp(0, 255, 8);
        ToJSImageGUI gui = loaded(ramp);
        ToJSImagePane pane = gui.m_toJSImagePane;
        JSImage loaded = gui.getJSImage();
        assertArrayEquals(TestImages.rgb(ramp), TestImages.rgb(pane.getSourceImage()));
        // An 8-bit gray ramp converts losslessly, so the preview equals the source.
        assertArrayEquals(TestImages.rgb(ramp), TestImages.rgb(pane.getPreviewImage()));

        File bad = new File(m_dir, "notes.txt");
        Files.write(bad.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        gui.loadSourceImage(bad);
        // A file that is not an image brings up a modal error dialog.
        JDialog dialog = showingDialog();
        assertEquals("Bad Image Error", dialog.getTitle());
        // The dialog is closed on the event thread, and the empty call waits for that close before
        // the next check.
        SwingUtilities.invokeLater(dialog::dispose);
        onEdt(() -> { });
        // A failed load keeps the earlier JSImage object.
        assertSame(loaded, gui.getJSImage());

        File other = TestImages.write(TestImages.flatColors(10, 10), m_dir, "other.png");
        // As a Runnable, gui::loadSourceImage refers to the no-argument overload, which opens the
        // file chooser. Cancelling must leave the loaded image unchanged.
        cancelFileDialogWith(gui::loadSourceImage, other);
        assertSame(loaded, gui.getJSImage());
    }

    @Test
    void conversionOptionsChangeImagePreviewAndSize() throws Exception
    {
        BufferedImage flat = TestImages.flatColors(60, 20);
        ToJSImageGUI gui = loaded(flat);
        ToJSImagePane pane = gui.m_toJSImagePane;
        JSImage jsImage = gui.getJSImage();
        ConversionOptionsPane options = all(gui, ConversionOptionsPane.class).get(0);
        // The size label is found by matching its text to the current encoded size. The reference
        // is then kept to watch it update.
        JLabel size = all(options, JLabel.class).stream()
                .filter(l -> l.getText().equals(Integer.toString(jsImage.getEncodedDataSize())))
                .findFirst().get();
        // The gray preview is kept to compare with after switching back from color.
        BufferedImage grayPreview = pane.getPreviewImage();

        onEdt(() -> button(options, "Color").doClick());
        assertTrue(jsImage.getCreateColorPalette());
        // Five flat colors fit a palette, so the color preview equals the source exactly.
        assertArrayEquals(TestImages.rgb(flat), TestImages.rgb(pane.getPreviewImage()));
        assertEquals(Integer.toString(jsImage.getEncodedDataSize()), size.getText());

        onEdt(() -> button(options, "Grayscale").doClick());
        assertFalse(jsImage.getCreateColorPalette());
        assertArrayEquals(TestImages.rgb(grayPreview), TestImages.rgb(pane.getPreviewImage()));

        String eightBitSize = size.getText();
        onEdt(() -> button(options, "Six Bits per Sample").doClick());
        assertEquals(6, jsImage.getBitsPerPixel());
        // Six bits gives a different size. Switching back to eight must restore the same text.
        assertNotEquals(eightBitSize, size.getText());
        assertEquals(Integer.toString(jsImage.getEncodedDataSize()), size.getText());
        onEdt(() -> button(options, "Eight Bits per Sample").doClick());
        assertEquals(8, jsImage.getBitsPerPixel());
        assertEquals(eightBitSize, size.getText());

        AbstractButton fewer = button(options, "<");
        // At zero clipped bits the "<" button starts disabled.
        assertFalse(fewer.isEnabled());
        onEdt(() -> {
            // At eight bits, seven ">" clicks reach the limit of seven and disable ">".
            for (int i = 0; i < 7; i++)
                button(options, ">").doClick();
        });
        assertEquals(7, jsImage.getNumClipBits());
        assertFalse(button(options, ">").isEnabled());
        // At seven clipped bits every preview pixel is black or white.
        for (int px : TestImages.rgb(pane.getPreviewImage()))
            assertTrue(px == 0 || px == 0xffffff);
        onEdt(() -> fewer.doClick());
        assertEquals(6, jsImage.getNumClipBits());
        assertTrue(button(options, ">").isEnabled());

        // at six bits no more than five bits are clipped
        onEdt(() -> {
            button(options, "Six Bits per Sample").doClick();
            for (int i = 0; i < 6; i++)
                fewer.doClick();
            for (int i = 0; i < 7; i++)
                button(options, ">").doClick();
        });
        assertEquals(5, jsImage.getNumClipBits());
        assertFalse(button(options, ">").isEnabled());
    }

    /** What the focus manager hands a field's listeners when the focus moves on. */
    private static void loseFocus(JTextField field)
    {
        // Each listener is called directly with a FOCUS_LOST event, so no real focus change or
        // window focus is needed.
        for (FocusListener l : field.getFocusListeners())
            l.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
    }

    @Test
    void textFieldsApplyOnFocusLost() throws Exception
    {
        ToJSImageGUI gui = loaded(TestImages.grayRamp(0, 99, 5));
        JSImage jsImage = gui.getJSImage();
        List<JTextField> fields = all(gui, JTextField.class);
        // Fields are taken in search order: the variable name first, then the line length.
        JTextField name = fields.get(0);
        JTextField lineLength = fields.get(1);

        onEdt(() -> {
            name.setText("Logo");
            loseFocus(name);
            lineLength.setText("120");
            loseFocus(lineLength);
        });
        assertEquals("Logo", jsImage.getJSVariableName());
        assertEquals(120, jsImage.getPrettyPrintLineLength());

        onEdt(() -> {
            // A length of 74 is not taken. The model keeps 120 and the field shows 120 again.
            lineLength.setText("74");
            loseFocus(lineLength);
        });
        assertEquals(120, jsImage.getPrettyPrintLineLength());
        assertEquals("120", lineLength.getText());
    }

    @Test
    void saveWritesTheSerializedImageAndSaveReusesTheFile() throws Exception
    {
        ToJSImageGUI gui = loaded(TestImages.grayRamp(0, 199, 5));
        File out = new File(m_dir, "saved.js");
        gui.saveJSImage(out);
        // Saving to a given file writes exactly JSImage.toString() as UTF-8.
        assertEquals(gui.getJSImage().toString(), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

        gui.getJSImage().setJSVariableName("Again");
        // The no-argument save writes to the file used last and picks up the new variable name.
        gui.saveJSImage();
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).startsWith("var Again = "));

        File other = new File(m_dir, "other.js");
        // Cancelling "save as" with a file selected must write nothing.
        cancelFileDialogWith(gui::saveJSImageAs, other);
        assertFalse(other.exists());
    }

    @Test
    void viewMenuZoomsBothImagesAndTurnsTheSplitter() throws Exception
    {
        ToJSImageGUI gui = loaded(TestImages.grayRamp(0, 49, 5));
        List<ImageDisplayPane> images = all(gui, ImageDisplayPane.class);
        assertEquals(2, images.size());

        // One call sets the zoom of both the source and preview panes.
        gui.setImageZoom(2.0);
        assertEquals(2.0, images.get(0).getZoom());
        assertEquals(2.0, images.get(1).getZoom());
        // The menu item text gives the zoom as a percentage.
        onEdt(() -> button(gui, "View Images at 25.0%").doClick());
        assertEquals(0.25, images.get(0).getZoom());
        assertEquals(0.25, images.get(1).getZoom());

        JSplitPane split = all(gui, JSplitPane.class).get(0);
        // The view menu items switch the split pane between vertical and horizontal splits.
        onEdt(() -> button(gui, "Show Images Top and Bottom").doClick());
        assertEquals(JSplitPane.VERTICAL_SPLIT, split.getOrientation());
        onEdt(() -> button(gui, "Show Images Side by Side").doClick());
        assertEquals(JSplitPane.HORIZONTAL_SPLIT, split.getOrientation());
    }
}
