/*
 * Builds small, repeatable images for the tests and writes them as PNG files. It also reads pixels
 * back as RGB arrays with alpha cleared, so images of different types compare equal.
 */
package com.pelvedor.jsimage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Small images built for the tests. */
public final class TestImages
{
    public static final int[] FLAT_COLORS = { 0xff0000, 0x00ff00, 0x0000ff, 0x123456, 0xabcdef };

    private TestImages()
    {
    }

    /** Gray values from..to, left to right, repeated on every row. */
    public static BufferedImage grayRamp(int from, int to, int height)
    {
        // The width is to - from + 1, so each value appears once per row. For example,
        // grayRamp(10, 200, 4) is 191x4.
        BufferedImage img = new BufferedImage(to - from + 1, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < img.getWidth(); x++)
                img.setRGB(x, y, (from + x) * 0x010101);
        return img;
    }

    /** Vertical bands of the few FLAT_COLORS. */
    public static BufferedImage flatColors(int width, int height)
    {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                img.setRGB(x, y, FLAT_COLORS[(x * FLAT_COLORS.length) / width]);
        return img;
    }

    /** A 64x64 color gradient with 4096 colors. */
    public static BufferedImage gradient()
    {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++)
                img.setRGB(x, y, (x * 4 << 16) | (y * 4 << 8) | ((x + y) * 2));
        return img;
    }

    public static File write(BufferedImage img, File dir, String name) throws IOException
    {
        File f = new File(dir, name);
        ImageIO.write(img, "png", f);
        return f;
    }

    /** The RGB pixels of an image, without alpha. */
    public static int[] rgb(BufferedImage img)
    {
        int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        for (int i = 0; i < px.length; i++)
            px[i] &= 0xffffff;
        return px;
    }
}
