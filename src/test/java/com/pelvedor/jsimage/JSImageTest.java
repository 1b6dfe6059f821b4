/*
 * Unit tests for JSImage. They check that gray and paletted images decode back to the pixels they
 * came from, and that bad bit depths and clip counts throw. They also check that the run-length
 * and Base64 helpers round-trip, and that serialize wraps its lines and escapes the source name.
 * Inputs come from TestImages, and pixels are compared with alpha masked off.
 */
package com.pelvedor.jsimage;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.StringWriter;
import java.util.Base64;
import java.util.Random;

import org.junit.jupiter.api.Test;

class JSImageTest
{
    @Test
    void decodesGrayAndPaletteImages()
    {
        // A 256x3 ramp holds every 8-bit gray value, so the default gray encoding must be lossless
        // over the full range.
        BufferedImage gray = TestImages.grayRamp(0, 255, 3);
        assertArrayEquals(TestImages.rgb(gray), TestImages.rgb(new JSImage(gray).toImage()));

        // 200 colors fit an 8 bit palette and come back exact
        BufferedImage few = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 200; i++)
            few.setRGB(i % 20, i / 20, i * 0x010307);
        JSImage fewImg = new JSImage(few);
        fewImg.setCreateColorPalette(true);
        assertArrayEquals(TestImages.rgb(few), TestImages.rgb(fewImg.toImage()));
        // With 256 or fewer colors no reduction is done, so the paletted image is the source
        // object itself.
        assertSame(few, fewImg.getPalettedImage());
        assertEquals(200, fewImg.getPaletteSize());
        // asking for the paletted image first leaves the data still to be encoded
        JSImage askedFirst = new JSImage(few);
        askedFirst.setCreateColorPalette(true);
        // Calling getPalettedImage before toImage must not stop toImage from encoding and decoding
        // the data.
        assertSame(few, askedFirst.getPalettedImage());
        assertArrayEquals(TestImages.rgb(few), TestImages.rgb(askedFirst.toImage()));

        // 4096 colors are reduced to a palette first; the decoded image is that palettized one
        BufferedImage many = TestImages.gradient();
        JSImage manyImg = new JSImage(many);
        manyImg.setCreateColorPalette(true);
        BufferedImage decoded = manyImg.toImage();
        // The 4096-color gradient needs a reduced copy, so the decode is compared with that copy
        // rather than the source.
        assertNotSame(many, manyImg.getPalettedImage());
        assertArrayEquals(TestImages.rgb(manyImg.getPalettedImage()), TestImages.rgb(decoded));
        assertTrue(manyImg.getPaletteSize() <= 256);
    }

    @Test
    void rejectsUnsupportedBitsAndClipping()
    {
        JSImage img = new JSImage(TestImages.grayRamp(0, 9, 1));
        assertThrows(IllegalArgumentException.class, () -> img.setBitsPerPixel(7));
        assertThrows(IllegalArgumentException.class, () -> img.setNumClipBits(JSImage.MAX_CLIP_BITS + 1));
        // the largest clipping still encodes: every sample is black or white
        img.setNumClipBits(JSImage.MAX_CLIP_BITS);
        for (int px : TestImages.rgb(img.toImage()))
            assertTrue(px == 0 || px == 0xffffff, Integer.toHexString(px));
    }

    /** 300 equal samples, then 300 where no two neighbours are equal, then one more. */
    private static int[] runsAndLiterals(int numValues)
    {
        // Entries 0..299 stay 0. From index 300 the value counts 1, 2, ... wrapping at numValues,
        // so neighbours always differ, and index 299 (0) differs from index 300 (1).
        int[] buf = new int[601];
        for (int i = 300; i < buf.length; i++)
            buf[i] = (i - 299) % numValues;
        return buf;
    }

    @Test
    void runLengthCodesRoundTripLongRuns()
    {
        int[] buf8 = runsAndLiterals(256);
        // The output buffer is twice the input length, leaving headroom in case the encoder
        // expands the data.
        int[] rle8 = new int[buf8.length * 2];
        int len8 = JSImage.rle8(buf8, 0, buf8.length, rle8, 0);
        // The 300-sample run must save more than the literal section costs, so the code is shorter
        // than the input.
        assertTrue(len8 < buf8.length);
        int[] out8 = new int[buf8.length];
        JSImage.rld8(rle8, out8);
        assertArrayEquals(buf8, out8);

        int[] buf6 = runsAndLiterals(64);
        int[] rle6 = new int[buf6.length * 2];
        int len6 = JSImage.rle6(buf6, 0, buf6.length, rle6, 0);
        assertTrue(len6 < buf6.length);
        int[] out6 = new int[buf6.length];
        JSImage.rld6(rle6, out6);
        assertArrayEquals(buf6, out6);
    }

    @Test
    void base64MatchesTheStandardEncoding()
    {
        // 300 bytes is a multiple of 3, so Base64 yields exactly 400 characters with no padding.
        // The fixed seed makes the input repeatable.
        byte[] bytes = new byte[300];
        new Random(7).nextBytes(bytes);
        int[] data = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = bytes[i] & 0xff;

        int[] encoded = new int[400];
        assertEquals(400, JSImage.encodeBase64(data, encoded, data.length));
        StringBuilder sb = new StringBuilder();
        for (int c : encoded)
            sb.append((char) c);
        // The result must match java.util.Base64's standard alphabet character for character.
        assertEquals(Base64.getEncoder().encodeToString(bytes), sb.toString());

        int[] decoded = new int[data.length];
        JSImage.decodeBase64(encoded, decoded);
        assertArrayEquals(data, decoded);
    }

    @Test
    void serializeWrapsLinesAndEscapesTheFileName() throws Exception
    {
        JSImage img = new JSImage(TestImages.gradient());
        // The name holds a single quote and a backslash. Inside the single-quoted JavaScript
        // string they must come out as \' and \\.
        img.setSourceFileName("it's\\here.png");
        img.setPrettyPrintLineLength(80);
        StringWriter out = new StringWriter();
        img.serialize(out);
        // Splitting on an optional \r accepts either line ending.
        String[] lines = out.toString().split("\r?\n");

        assertTrue(lines[0].startsWith("var Image1 = new JSImage( 'it\\'s\\\\here.png', "), lines[0]);
        int wrapped = 0;
        for (String line : lines) {
            if (line.contains("' +")) {
                // Every continued line must end its string at column 80, where the closing quote
                // and " +" start.
                assertEquals(80, line.indexOf("' +"), line);
                wrapped++;
            }
        }
        // The gradient's encoded data is long enough to need more than ten wrapped lines.
        assertTrue(wrapped > 10);
        assertEquals(");", lines[lines.length - 1].trim());
    }
}
