/*
 * Swing window for the converter: the File menu loads a source image and saves the converted
 * JavaScript, the View menu picks the zoom and a side-by-side or stacked layout, and Help shows an
 * about box. The loaded image and its display live in the ToJSImagePane at the centre; this frame
 * reaches the JSImage through it and remembers the last save target. Loading runs on the event
 * thread and, when the first image arrives, switches on the menu entries typed as
 * ImageRequiredAction or ImageRequiredRadio. main routes "-cl" to the command-line converter and
 * otherwise builds the window, optionally queueing a load of its first argument.
 */
package com.pelvedor.tojsimage;

import com.pelvedor.jsimage.JSImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

public class ToJSImageGUI extends JFrame
{
    /**
     * Derived from a fixed string's hashCode, so the value stays the same between builds as long
     * as that string is unchanged.
     */
    private static final long serialVersionUID = "com.pelvedor.tojsimage.ToJSImageGUI.v01".hashCode();
	
    private static final String ABOUT_TEXT = "ToJSImage v1.0\n"
            + "(C)CopyLeft Alex Sample August 2004\n"
            + "alex@sample.example\n"
            + "http://www.sample.example\n"
            + "This program is presented as-is with no statement as to its\n"
            + "fitness for any particular purpose.  The author bears no liability\n"
            + "or risk for the use of this program or any variant thereof.\n"
            + "License to use, modify, and distribute this program is freely granted\n"
            + "upon condition that this notice remain present, intact, and easily\n"
            + "accessible to the user.\n"
            + "See http://www.gnu.org/copyleft/gpl.html for details.";

    private JMenuBar m_menuBar = null;
    /**
     * Holds the loaded image and its display; every image query and view change here is forwarded
     * to it, so it must exist before any listener fires.
     */
    ToJSImagePane m_toJSImagePane = null;
    /**
     * Starting directory for both file choosers.
     */
    private File m_lastPath = new File(".");
    /**
     * Target reused by plain Save; null means the next Save asks for a file. It is set after a
     * save and cleared on each load, so a new image is not written over the previous image's file.
     */
    private File m_lastSaveFile = null;

    public ToJSImageGUI()
    {
        super("ToJSImage GUI v1.0 by Alex Sample");
        // Layout errors are printed and not rethrown, so construction still finishes with whatever
        // was built.
        try
        {
            initializeLayout();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
        }
    }

    private void initializeLayout()
    {
        // nifty icon
        BufferedImage iconImage = new BufferedImage(32, 32,
                BufferedImage.TYPE_3BYTE_BGR);
        Graphics gfx = iconImage.getGraphics();
        Font font = new Font("Serif", Font.BOLD, 26);
        gfx.setColor(new Color(180, 180, 255));
        gfx.fillRect(0, 0, iconImage.getWidth(), iconImage.getHeight());
        gfx.setFont(font);
        gfx.setColor(Color.BLACK);
        gfx.drawString("2J", 2, iconImage.getHeight() - 6);
        this.setIconImage(iconImage);

        getContentPane().setLayout(new BorderLayout());

        setBounds(90, 90, 589, 489);

        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent we)
            {
                // Closing the window ends the whole process.
                System.exit(0);
            }

            public void windowOpened(WindowEvent we)
            {
                // The pane's last layout step is deferred until the window has opened.
                m_toJSImagePane.finalizeLayout();
            }
        });

        m_menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        fileMenu.add(new AbstractAction("Load Image To Convert...")
        {
            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae)
            {
                loadSourceImage();
            }
        });
        // Both save entries are ImageRequiredAction, so updateMenuItemEnablements can switch them
        // on once an image exists.
        fileMenu.add(new ImageRequiredAction("Save Converted Image")
        {
            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae)
            {
                saveJSImage();
            }
        });

        fileMenu.add(new ImageRequiredAction("Save Converted Image As...")
        {
            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae)
            {
                saveJSImageAs();
            }
        });

        fileMenu.addSeparator();
        fileMenu.add(new AbstractAction("Exit")
        {
            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae)
            {
                System.exit(0);
            }
        });

        JMenu viewMenu = new JMenu("View");

        // The zoom choices share one group, so exactly one is selected; 100% starts selected.
        ButtonGroup bg = new ButtonGroup();
        addZoom(viewMenu, bg, 25);
        addZoom(viewMenu, bg, 50);
        addZoom(viewMenu, bg, 100);
        addZoom(viewMenu, bg, 200);
        addZoom(viewMenu, bg, 400);


        viewMenu.addSeparator();

        // A fresh group keeps the layout choice independent of the zoom choice; side by side
        // starts selected.
        bg = new ButtonGroup();
        JRadioButton jrb = new JRadioButton("Show Images Side by Side", true);
        jrb.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                m_toJSImagePane.showImagesSideBySide();
            }
        });
        bg.add(jrb);
        viewMenu.add(jrb);

        jrb = new JRadioButton("Show Images Top and Bottom", false);
        jrb.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                m_toJSImagePane.showImagesTopAndBottom();
            }
        });
        bg.add(jrb);
        viewMenu.add(jrb);


        JMenu helpMenu = new JMenu("Help");
        helpMenu.add(new AbstractAction("About...")
        {
            private static final long serialVersionUID = 0;

            public void actionPerformed(ActionEvent ae)
            {
                JOptionPane.showMessageDialog(ToJSImageGUI.this,
                        ABOUT_TEXT,
                        "About ToJSImage",
                        JOptionPane.INFORMATION_MESSAGE);
            }
        });


        m_menuBar.add(fileMenu);
        m_menuBar.add(viewMenu);
        m_menuBar.add(helpMenu);
        // The menu bar sits in the NORTH slot of the content pane rather than being set as the
        // frame's menu bar; updateMenuItemEnablements walks it with getComponent.
        getContentPane().add(m_menuBar, BorderLayout.NORTH);
        m_toJSImagePane = new ToJSImagePane();
        getContentPane().add(m_toJSImagePane, BorderLayout.CENTER);
    }

    protected void addZoom(JMenu viewMenu, ButtonGroup bg,
            final double zoomPct)
    {
        // zoomPct is a double, so the label reads e.g. "View Images at 25.0%"; the button starts
        // selected only for 100.
        final JRadioButton jrb = new ImageRequiredRadio("View Images at "
                + zoomPct + "%",
                zoomPct == 100);
        jrb.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                // Percent to factor: 25 becomes 0.25, 400 becomes 4.0.
                setImageZoom(zoomPct / 100);
            }
        });
        bg.add(jrb);
        viewMenu.add(jrb);
    }

    public double getImageZoom()
    {
        return (m_toJSImagePane.getImageZoom());
    }

    public void setImageZoom(double zoom)
    {
        m_toJSImagePane.setImageZoom(zoom);
    }

    protected void updateMenuItemEnablements()
    {
        Component c = null;
        JMenuItem jmi = null;
        JMenu jm = null;
        // Each top-level menu is scanned twice: getItem finds actions on plain menu items, but
        // radio buttons are not JMenuItems and getItem gives null for them, so a second pass over
        // the raw menu components reaches the ImageRequiredRadio zoom buttons.
        int numMenus = m_menuBar.getComponentCount();
        for (int i = 0; i < numMenus; i++)
        {
            c = m_menuBar.getComponent(i);
            if (c instanceof JMenu)
            {
                jm = (JMenu) c;
                int j = 0;
                int numItems = jm.getItemCount();
                for (; j < numItems; j++)
                {
                    jmi = jm.getItem(j);
                    if (jmi != null
                            && jmi.getAction() != null
                            && jmi.getAction() instanceof ImageRequiredAction)
                    {
                        // Enabled exactly when an image is loaded.
                        jmi.getAction().setEnabled(getJSImage() != null);
                    }
                }
                j = 0;
                numItems = jm.getMenuComponentCount();
                for (; j < numItems; j++)
                {
                    c = jm.getMenuComponent(j);
                    if (c != null && c instanceof ImageRequiredRadio)
                    {
                        c.setEnabled(getJSImage() != null);
                    }
                }
            }
        }
    }

    public void loadSourceImage(final File sourceFile)
    {
        // The load is queued on the event-dispatch thread, so this method returns before the image
        // is read.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                boolean hadNoImage = (getJSImage() == null);
                m_toJSImagePane.loadSourceImage(sourceFile);
                boolean nowHasImage = (getJSImage() != null);
                // Enablements are refreshed only on the change from no image to an image; later
                // loads leave them as they are.
                if (hadNoImage && nowHasImage)
                {
                    updateMenuItemEnablements();
                }
                // Cleared on every load, whether or not an image resulted.
                m_lastSaveFile = null;
            }
        });
    }

    public JSImage getJSImage()
    {
        return (m_toJSImagePane.getJSImage());
    }

    public void saveJSImage(Writer out)
    {
        try
        {
            // Requires a loaded image; serialization errors are shown in a dialog instead of being
            // thrown, so the caller sees no failure.
            getJSImage().serialize(out);
        }
        catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(this,
                    "Error serializing JSImage:\n"
                    + ioe.getMessage(),
                    "Save JSImage Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public void saveJSImage(File destFile)
    {
        try
        {
            // A new FileWriter replaces the file's contents; the writer is closed before the file
            // is remembered as the Save target.
            FileWriter out = new FileWriter(destFile);
            saveJSImage(out);
            out.close();
            m_lastSaveFile = destFile;
        }
        catch (IOException ioe)
        {
            JOptionPane.showMessageDialog(this,
                    "Error serializing "
                    + destFile.getName()
                    + ":\n"
                    + ioe.getMessage(),
                    "Save JSImage Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public void saveJSImageAs()
    {
        // Cancelling or choosing nothing leaves m_lastSaveFile unchanged.
        JFileChooser fc = new JFileChooser(m_lastPath);
        fc.setDialogTitle("Save Converted Image As");
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION
                && fc.getSelectedFile() != null)
        {
            saveJSImage(fc.getSelectedFile());
        }
    }

    public void saveJSImage()
    {
        // The first Save after a load goes through the Save As chooser; later Saves rewrite the
        // same file without asking.
        if (m_lastSaveFile == null)
        {
            saveJSImageAs();
        }
        else
        {
            saveJSImage(m_lastSaveFile);
        }
    }

    public void loadSourceImage()
    {
        JFileChooser fc = new JFileChooser(m_lastPath);
        fc.setDialogTitle("Load Image to Convert");
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION
                && fc.getSelectedFile() != null)
        {
            loadSourceImage(fc.getSelectedFile());
        }
    }

    private static void usageAndDie()
    {
        System.err.println("usage: ToJSImageGUI [sourceImage]");
        System.exit(1);
    }

    public static void main(String[] argv)
    {
        try
        {
            // '-cl' is dropped and the rest goes to the command-line converter, e.g.
            // {"-cl","-6","dog.gif"} becomes {"-6","dog.gif"}.
            if (argv.length > 0 && argv[0].equals("-cl"))
            {
                String[] args = new String[argv.length - 1];
                System.arraycopy(argv, 1, args, 0, args.length);
                ToJSImage.goCommandLine(args);
            }
            else
            {
                goGUI(argv);
            }
        }
        catch (Throwable ex)
        {
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static void goGUI(String[] argv) throws Exception
    {
        ToJSImageGUI gui = new ToJSImageGUI();

        if (argv.length > 0)
        {
            // Only a file name is accepted here; any argument starting with a dash prints usage
            // and exits before the window is shown.
            if (argv[0].startsWith("-"))
            {
                usageAndDie();
            }
            File inFile = new File(argv[0]);
            // Queues the load on the event thread; the window is made visible right after.
            gui.loadSourceImage(inFile);
        }

        gui.setVisible(true);
    }
}
