/*
 * Runs the converter's command line on PNG files written to a temporary directory, then reads the
 * generated JavaScript file line by line. It checks the header entries the file starts with for
 * the default settings, for combined option flags with an explicit output file and variable name,
 * and for clipping. Both ToJSImageGUI.main with -cl and ToJSImage.goCommandLine are used as entry
 * points.
 */
package com.pelvedor.tojsimage;

import static org.junit.jupiter.api.Assertions.*;

import com.pelvedor.jsimage.TestImages;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineTest
{
    @TempDir
    File m_dir;

    private static List<String> lines(File f) throws Exception
    {
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    }

    @Test
    void defaultsWriteEightBitGrayBesideTheImage() throws Exception
    {
        File in = TestImages.write(TestImages.grayRamp(10, 200, 4), m_dir, "image.png");
        // Only an input path is given. The test expects image.js beside it, the variable name Img
        // and 8 bits per pixel.
        ToJSImageGUI.main(new String[] { "-cl", in.getPath() });

        List<String> js = lines(new File(m_dir, "image.js"));
        assertEquals("var Img = new JSImage( 'image.png', // original file name", js.get(0));
        // The width is 191 because the ramp covers the values 10..200.
        assertEquals("191, // width", js.get(1).trim());
        assertEquals("4, // height", js.get(2).trim());
        assertEquals("8, // bits per pixel", js.get(3).trim());
        assertEquals("10, // lowest sample value used", js.get(4).trim());
        assertEquals("200, // highest sample value used", js.get(5).trim());
        // With default options the second-to-last line starts with null; with -6pP it does not.
        assertTrue(js.get(js.size() - 2).trim().startsWith("null //"));
        // No preview PNG is written unless it is asked for.
        assertFalse(new File(m_dir, "image.js_Preview.png").exists());
    }

    @Test
    void optionsSetBitsPaletteNamesPreviewAndClipping() throws Exception
    {
        BufferedImage flat = TestImages.flatColors(50, 20);
        File in = TestImages.write(flat, m_dir, "in.png");
        File out = new File(m_dir, "out.js");
        // One bundled flag argument, followed by input, output and variable name. The asserts
        // below expect six bits, a non-null second-to-last entry and a preview file.
        ToJSImageGUI.main(new String[] { "-cl", "-6pP", in.getPath(), out.getPath(), "Var" });

        List<String> js = lines(out);
        assertTrue(js.get(0).startsWith("var Var = new JSImage( 'in.png'"));
        assertEquals("6, // bits per pixel", js.get(3).trim());
        assertFalse(js.get(js.size() - 2).contains("null"));
        BufferedImage preview = ImageIO.read(new File(m_dir, "out.js_Preview.png"));
        assertEquals(50, preview.getWidth());
        assertEquals(20, preview.getHeight());
        // The five flat colors come back exactly in the preview.
        assertArrayEquals(TestImages.rgb(flat), TestImages.rgb(preview));

        // clipping the bottom 4 bits moves 10..200 to 0..204
        File ramp = TestImages.write(TestImages.grayRamp(10, 200, 4), m_dir, "ramp.png");
        File clipped = new File(m_dir, "clipped.js");
        ToJSImage.goCommandLine(new String[] { "-c4", ramp.getPath(), clipped.getPath() });
        js = lines(clipped);
        // The expected values fit keeping the top four bits and spreading 0..15 over 0..255. 10
        // has top bits 0, giving 0. 200 has top bits 12, and 12 * 255 / 15 = 204.
        assertEquals("0, // lowest sample value used", js.get(4).trim());
        assertEquals("204, // highest sample value used", js.get(5).trim());
    }
}
