/*
 * Converts an image file into a JavaScript data file from the command line, or hands off to the
 * Swing front end when the first argument is -gui. goCommandLine reads one optional flag word,
 * then the positional source, output and variable names. It configures a JSImage with those
 * settings, serializes it into the output file and, if asked, writes a PNG preview of the
 * converted image. Any bad argument prints the usage text and ends the process with status 1.
 */
package com.pelvedor.tojsimage;

import com.pelvedor.jsimage.JSImage;

import java.io.File;
import java.io.FileWriter;

import javax.imageio.ImageIO;

public class ToJSImage
{
    private static void println(String out)
    {
        System.out.println(out);
    }

    /**
     * Prints the option summary to standard error and ends the process with status 1, so no caller
     * ever continues past it.
     */
    private static void usageAndDie()
    {
        System.err.println("usage: ToJSImage [-[6|8||P|m|c<numBits>]] <sourceImage> [javaScriptFileName] [imgVarName]");
        System.err.println("\t-cl: run in command-line mode.  no gui.");
        System.err.println("\t6: 6 bits per pixel");
        System.err.println("\t8: 8 bits per pixel");
        System.err.println("\tP: create a preview image showing the effect your options had on the image quality.");
        System.err.println("\t   the preview image is always called <outputFileName>_Preview.png");
        System.err.println("\tm: don't create color palette - do grayscale conversion instead. (default)");
        System.err.println("\tp: create color palette to convert image in color.");
        System.err.println("\t   WARNING: this program will palettize, but the method used is not very sophisticated.");
        System.err.println("\t   The GIMP is handy for reducing the color space of 24 bit color images and will do");
        System.err.println("\t   a much better job.");
        System.err.println("\tc<numbits>: number of bottom bits to clip 0-(bits per sample - 1)");
        System.err.println("\t            the tradeoff is longer runs vs. image quality.");
        System.err.println("\tjavaScriptFileName: default is sourceImage minus ext + .js");
        System.err.println("\t                    i.e. my_dog.gif saves as my_dog.js");
        System.err.println("\timgVarName: name of the javascript variable to use when defining the image");
        System.err.println("\t            default is 'Img'");
        System.err.println("");
        System.err.println("\tIf no bits per pixel is specified, default is 8.");
        System.exit(1);
    }

    public static void main(String[] argv)
    {
        try
        {
            // '-gui' is stripped and the rest goes to the GUI, e.g. {"-gui","dog.png"} becomes
            // {"dog.png"}, which the GUI treats as an image to load.
            if (argv.length > 0 && argv[0].equals("-gui"))
            {
                String[] args = new String[argv.length - 1];
                System.arraycopy(argv, 1, args, 0, args.length);
                ToJSImageGUI.goGUI(args);
            }
            else
            {
                goCommandLine(argv);
            }
        }
        catch (Exception ex)
        {
            // Exceptions from either mode end here: the message and stack trace go to standard
            // error and main returns normally.
            System.err.println(ex.getMessage());
            ex.printStackTrace();
        }
    }

    public static void goCommandLine(String[] argv) throws Exception
    {
        int argIndex = 0;
        boolean sixBit = false;
        boolean createPalette = false;
        int numClipBits = 0;
        String outFileName = null;
        String imgVarName = "Img";
        String inFileName = null;
        boolean dumpPreview = false;

        // Only the first argument may hold flags, all packed after one dash, e.g. "-6c2P" selects
        // 6 bits, clips 2 bits and asks for a preview; characters the switch does not match are
        // skipped.
        if (argv.length > 0 && argv[argIndex].charAt(0) == '-')
        {
            for (int i = 1; i < argv[argIndex].length(); i++)
            {
                switch (argv[argIndex].charAt(i))
                {
                    case '6':
                        sixBit = true;
                        break;
                    case '8':
                        sixBit = false;
                        break;
                    case 'P':
                        dumpPreview = true;
                        break;
                    case 'c':
                        // The clip count is the single character right after 'c'; advancing i here
                        // consumes it, so the loop's own increment moves on to the next flag.
                        i++;
                        if (i == argv[argIndex].length())
                        {
                            println("No number of bits to clip specified with 'c'");
                            usageAndDie();
                        }
                        // digit character following 'c' to its numeric value
                        numClipBits = argv[argIndex].charAt(i) - '0';
                        // Only one character is read, so "c12" sets 1 clip bit and then treats '2'
                        // as a further flag, which matches nothing.
                        if (numClipBits < 0
                                || numClipBits > JSImage.MAX_CLIP_BITS)
                        {
                            println("Illegal number of bits to clip specified with 'c': "
                                    + argv[argIndex].charAt(i)
                                    + " range is: 0 to " + JSImage.MAX_CLIP_BITS
                                    );
                            usageAndDie();
                        }
                        break;

                    case 'm':
                        createPalette = false;
                        break;
                    case 'p':
                        createPalette = true;
                        break;

                }
            }
            // Skips the flag word so the positional arguments start at argIndex.
            argIndex++;
        }

        // A source image name is required; with none left, usage is printed and the process exits.
        if ((argv.length - argIndex) == 0)
        {
            usageAndDie();
        }
        inFileName = argv[argIndex];
        if ((argv.length - argIndex) > 1)
        {
            outFileName = argv[argIndex + 1];
        }
        else
        {
            // The default output replaces the last extension with .js: "my_dog.gif" gives
            // "my_dog.js", and "photo" with no dot gives "photo.js".
            int extIndex = inFileName.lastIndexOf('.');
            outFileName =
                    (extIndex < 0 ? inFileName : inFileName.substring(0, extIndex))
                    + ".js";
        }
        if ((argv.length - argIndex) > 2)
        {
            imgVarName = argv[argIndex + 2];
        }

        // The output file is created before the image is read, and every setting is applied to the
        // JSImage before serialize is called, so they all shape the written data.
        FileWriter out = new FileWriter(new File(outFileName));
        JSImage jsImg = new JSImage(inFileName);
        jsImg.setJSVariableName(imgVarName);
        jsImg.setCreateColorPalette(createPalette);
        jsImg.setBitsPerPixel(sixBit ? 6 : 8);
        jsImg.setNumClipBits(numClipBits);

        println("Encoding " + jsImg.getWidth() + "x" + jsImg.getHeight() + " image "
                + inFileName + " to "
                + (sixBit ? "6 bit " : "8 bit ")
                + (createPalette ? "Paletted" : "Gray")
                + " JavaScript data file "
                + outFileName);

        if (numClipBits > 0)
        {
            println("clipping bottom "+numClipBits+" bits.");
        }

        jsImg.serialize(out);
        out.close();

        if (createPalette)
        {
            println("Created "+jsImg.getPaletteSize()+" entry palette.");
        }

        if (dumpPreview)
        {
            // The preview name is appended to the full output name, so "my_dog.js" yields
            // "my_dog.js_Preview.png"; its pixels come from jsImg.toImage().
            File outFile = new File(outFileName+"_Preview.png");
            ImageIO.write(jsImg.toImage(), "PNG", outFile);
            println("Preview File "+outFile.getName()+" created.");
        }
    }
}
