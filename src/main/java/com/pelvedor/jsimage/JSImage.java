package com.pelvedor.jsimage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * JSImage represents a very simple, run-length encoded image that is
 * intended to be compatible with JavaScript.
 *
 * This class is not a general-purpose image type - there is a
 * practical limit to how much uncompressed, uncompressable data it is
 * intended to contain.
 *
 */
public class JSImage {
	/** The max number of color channel bits that can be clipped. */
  public static final int MAX_CLIP_BITS = 7;
  
  private static final String EOL = System.getProperty("line.separator");
  
  private Writer m_out = null;
  private int m_bitsPerPixel = 8;
  private int m_numClipBits = 0;
  private boolean m_createColorPalette = false;
  private BufferedImage m_sourceImage = null;
  private BufferedImage m_palettedImage = null; // used if m_createColorPalette is set in the encoding process.
  private int m_lowestSample = -1;
  private int m_highestSample = -1;
  private int m_mostUsedSample = -1;
  private int[] m_encodedPalette = null;
  private int[] m_encodedImageData = null;
  private int m_width = 0;
  private int m_height = 0;
  private String m_sourceFileName = "";
  private String m_jsVariableName = "Image1";
  private int m_prettyPrintLineLength = 100;
  private HashMap m_paletteMap = null;
  private JSIColor[] m_palette = null;
  
  public JSImage(BufferedImage sourceImage) {
    m_sourceImage=sourceImage;
    if (m_sourceImage == null)
      throw new IllegalArgumentException("Bad Source Image");
      
    m_width = m_sourceImage.getWidth();
    m_height = m_sourceImage.getHeight();
  }
  
  public JSImage(File sourceImageFile)
    throws IOException {
    // ImageIO.read returns null when no registered reader handles the file, and the main
    // constructor rejects that with IllegalArgumentException.
    this(ImageIO.read(sourceImageFile));
    m_sourceFileName = sourceImageFile.getName();
  }
  
  public JSImage(String sourceImagePath)
    throws IOException {
    this(new File(sourceImagePath));
  }
  
	/**
	 * Get the number of bytes in the encoded image, including the
	 * palette, if present
	 *
	 * @return number of bytes, or -1 if there is no encoded data
	 */
  public int getEncodedDataSize() {
    if (m_encodedImageData == null)
      return -1;
      
    // Counts one byte per encoded character, image plus palette.
    return m_encodedImageData.length + (m_encodedPalette == null ? 0 : m_encodedPalette.length);
  }
  
  public int getBitsPerPixel() {
    return m_bitsPerPixel;
  }
  
	/**
	 * Sets the number of bits per color channel pixel; valid values are 6 and 8
	 *
	 * @param bpp the number of Bits Per Pixel - either 6 or 8
	 */
  public void setBitsPerPixel(int bpp) {
    switch (bpp) {
    case 6:
    case 8:
      m_bitsPerPixel = bpp;
      return;
    default:
      throw new IllegalArgumentException("Only 6 or 8 bits per pixel supported");
    }
    
  }
  
  public int getNumClipBits() {
    if (m_numClipBits > MAX_CLIP_BITS) {
      throw new IllegalStateException("Num Clip Bits (" + m_numClipBits + ") is clipping away all sample data");
    }
    
    
    return m_numClipBits;
  }
  
	/**
	 * Sets the number of least-significant color channel bits to clip
	 *
	 * @param ncb the number of channel bits to ignore
	 */
  public void setNumClipBits(int ncb) {
    if (ncb > MAX_CLIP_BITS) {
      throw new IllegalArgumentException(ncb + "clip bits would clip away all sample data.");
    }
    
    m_numClipBits = ncb;
  }
  
  public boolean getCreateColorPalette() {
    return m_createColorPalette;
  }
  
	/**
	 * Sets whether to generate a color palette based on the actual colors used
	 * in the <code>Image</code>
	 */
  public void setCreateColorPalette(boolean createColorPalette) {
    m_createColorPalette = createColorPalette;
  }
  
	/**
	 * Gets the name to use when generating the JavaScript code for this <code>JSImage</code>
	 */
  public String getJSVariableName() {
    return m_jsVariableName;
  }
  
	/**
	 * Sets the name to use when generating the JavaScript code for this <code>JSImage</code>
	 */
  public void setJSVariableName(String name) {
    m_jsVariableName = name;
  }
  
	/**
	 * Gets the <code>Image</code> width, in pixels
	 */
  public int getWidth() {
    return m_width;
  }
  
	/**
	 * Gets the <code>Image</code> height, in pixels
	 */
  public int getHeight() {
    return m_height;
  }
  
	/**
	 * Gets the source file name, as provided in the c'tor or the
	 * <code>setSourceFileName()</code> method
	 */
  public String getSourceFileName() {
    return m_sourceFileName;
  }
  
	/**
	 * Sets the source file name
	 */
  public void setSourceFileName(String name) {
    m_sourceFileName = name;
  }
  
	/**
	 * @return the <code>BufferedImage</code> that was passed in the c'tor
	 */
  public BufferedImage getSourceImage() {
    return m_sourceImage;
  }
  
	/**
	 * @return The number of entries in the color palette    
	 */
  public int getPaletteSize() {
    // Four base64 characters hold three bytes, and each entry is three bytes. Example: 40
    // characters are 30 bytes, which is 10 entries.
    return (m_encodedPalette == null) ? 0 : ((((m_encodedPalette.length * 3)/4) / 3));
  }
  
  public int getPrettyPrintLineLength() {
    return m_prettyPrintLineLength;
  }
  
	/**
	 * Sets the number of characters that the <code>Writer</code> passed into
	 * <code>serialize()</code> will write before adding an end-of-line when
	 * generating JavaScript source code from this <code>JSImage</code>
	 */
  public void setPrettyPrintLineLength(int length) {
    m_prettyPrintLineLength = length;
  }
  
	/**
	 * Writes a string representation of this object in javascript to the
	 * Writer argument
	 */
  public void serialize(Writer out, boolean forceEncoding)
    throws IOException {
    // Encodes first so the data and sample statistics are set before writing. m_out is set only
    // while writing.
    encode(forceEncoding);
    m_out = out;
    prettyPrintJSImageInstantiation();
    m_out = null;
  }
  
	/**
	 * Writes a string representation of this object in javascript to the
	 * Writer argument
	 */
  public void serialize(Writer out)
    throws IOException {
    serialize(out, false);
  }
  
	/**
	 * Calls <code>serialize()</code> and returns the result
	 *
	 * @return a JavaScript representation of this <code>JSImage</code>
	 */
  public String toString() {
    StringWriter out = new StringWriter();
    
    try {
      serialize(out);
    } catch (IOException shouldNeverHappen) {
      // StringWriter does not throw IOException.
      return "";
    }
    
    return out.toString();
  }
  
  /**
   * Re- or pre-encodes this <code>JSImage</code>, decodes it again and
   *   returns a <code>BufferedImage</code>
	 * <p>Note: A <code>JSImage</code> that is created from an <code>Image</code>
	 *   may lose some of its information, since the original <code>JSImage</code>
	 *   was created based on all of the color channel bits, yet the returned image
	 *   now only has the number of bits per pixel that the <code>JSImage</code> has.
	 * @param forceEncoding If <code>false</code>, the data is encoded only if it has not
	 * yet been encoded.
	 * @return a <code>BufferedImage</code> object
	 */
	public BufferedImage toImage(boolean forceEncoding) {
    encode(forceEncoding);
    
    BufferedImage outImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_3BYTE_BGR);
    
    if (getBitsPerPixel() == 6)
      toImage6(outImage);
    else
      toImage8(outImage);
      
    return outImage;
  }
  
	/**
	 * <p>Calls toImage(false) and returns the <code>BufferedImage</code>
	 *   object<p>
	 * @return the <code>BufferedImage</code> object
	 */
  public BufferedImage toImage() {
    return toImage(false);
  }
  
  private boolean isEncoded() {
  	return (m_encodedImageData != null);
  }
  
  private void puts(String s) throws IOException {
    m_out.write(s);
  }
  
  private void putln(String s) throws IOException {
    m_out.write(s + EOL);
  }
  
	/**
	 * @param c A character to write.
	 * @return the number of characters written (1 or 2)
	 */
  private int putch(char c) throws IOException {
    int w = 1;
    
    if (c == '\'' || c == '\\') {
      m_out.write("\\");
      w++;
    }
    
    m_out.write(c);
    
    return w;
  }
  
	/**
	 * @param c A character to write.
	 * @return the number of characters written (1 or 2)
	 */
  private int putch(int c) throws IOException {
    // Only base64 alphabet characters may appear in the quoted image and palette strings.
    if (BASE64_ALPHA.indexOf(c) < 0) {
      throw new IllegalStateException("char out of range: " + (char)c + "(" + c + ")");
    }
    
    return putch((char)c);
  }
  
  static void println(String out) {System.out.println(out);}
  static void print(String out) {System.out.print(out);}
  
  private void generateMonoPalette(int[] palette) {
    int i=0, gray;
    double j=0;
    // Spreads the entries evenly from 0 to 255. With 64 entries, entry j is round(j * 255 / 63),
    // so entry 1 is 4 and entry 63 is 255. With 256 entries, entry j is j.
    double endVal = (palette.length / 3) - 1;
    
    for (i = 0; i < palette.length; i += 3, j++) {
      gray = (int)Math.floor(((j / endVal) * 255.0) + 0.5);
      palette[i + 2] = gray;
      palette[i + 1] = gray;
      palette[i] = gray;
    }
  }
  
  private void fillImage(BufferedImage outImage, int[] imgData, int[]palette) {
    int x, y, i;
    
    for (i = 0, y = 0; y < m_height; y++)
      for (x = 0; x < m_width; x++, i++)
        outImage.setRGB(x, y, (new JSIColor(palette, imgData[i] * 3)).getARGB());
  }
  
	/**
	 * decodes data in a JSImage with 6 bits per pixel back into a
	 * <code>BufferedImage</code>
	 */
  private void toImage6(BufferedImage outImage) {
    // The 6-bit stream is already base64 characters and is expanded directly; only the palette
    // goes through decodeBase64. A palette with fewer than 64 entries leaves the rest zero.
    int[] palette = new int[((int)Math.pow(2, getBitsPerPixel()) * 3)];
    int[] imgData = new int[getWidth() * getHeight()];
    
    if (m_encodedPalette == null)
      generateMonoPalette(palette);
    else
      this.decodeBase64(m_encodedPalette, palette);
      
    rld6(m_encodedImageData, imgData);
    
    fillImage(outImage, imgData, palette);
  }
  
	/**
	 * decodes data in a JSImage with 8 bits per pixel back into a
	 * <code>BufferedImage</code>
	 */
  private void toImage8(BufferedImage outImage) {
    int[] palette = new int[((int)Math.pow(2, getBitsPerPixel()) * 3)];
    // Three bytes per four characters. This length is a multiple of three, which decodeBase64
    // needs because it writes whole groups.
    int[] rleData = new int[(m_encodedImageData.length * 3) / 4];
    int[] imgData = new int[getWidth() * getHeight()];
    
    if (m_encodedPalette == null)
      generateMonoPalette(palette);
    else
      decodeBase64(m_encodedPalette, palette);
      
    decodeBase64(m_encodedImageData, rleData);
    
    rld8(rleData, imgData);
    rleData = null;
    
    fillImage(outImage, imgData, palette);
  }
  
  private void prettyPrintJSImageInstantiation()
    throws IOException {
    String imgDecl = "var " + m_jsVariableName + " = new JSImage( ";
    String indent;
    int y;

		int colMax = getPrettyPrintLineLength() - 1;
		char[] indentChars = new char[imgDecl.length()];
    Arrays.fill(indentChars, ' ');
    indent = new String(indentChars);
    String indentQ = indent + "'";
    
    // The file name is escaped so it stays inside the quoted JavaScript string
    putln(imgDecl + "'" +
      String.valueOf(getSourceFileName()).replace("\\", "\\\\").replace("'", "\\'") +
      "', // original file name");
    putln(indent + getWidth() + ", // width");
    putln(indent + getHeight() + ", // height");
    putln(indent + getBitsPerPixel() + ", // bits per pixel");
    
    putln(indent + m_lowestSample + ", // lowest sample value used");
    putln(indent + m_highestSample + ", // highest sample value used");
    putln(indent + m_mostUsedSample + ", // most-used sample value");
    
    puts(indentQ);
    
    int x = 0;
    y = 0;
    int col = indentQ.length();
    
    for (; x < m_encodedImageData.length; x++) {
      // Wraps once the column passes colMax. Only the first wrap of each string carries the label
      // comment; y records whether a wrap happened.
      if (col > colMax) {
        if (y == 0)
          putln("' + // image data");
        else
          putln("' +");
          
        puts(indentQ);
        col = indentQ.length();
        y = 1;
      }
      
      col += putch(m_encodedImageData[x]);
    }
    
    putln("', ");
    
    if (m_encodedPalette != null) {
      puts(indentQ);
      x=0;
      y=0;
      col = indentQ.length();
      
      for (; x < m_encodedPalette.length; x++) {
        if (col > colMax) {
          if (y == 0)
            putln("' + // color palette data");
          else
            putln("' +");
            
          puts(indentQ);
          col = indentQ.length();
          y = 1;
        }
        
        col += putch(m_encodedPalette[x]);
      }
      
      puts("' ");
      // No wrap happened, so the palette label has not been written yet.
      if (y == 0) {
        putln("// color palette data");
        putln(indent.substring(1));
      }
      
      putln(");");
    } else {
      putln(indent + "null // no palette data - this image is gray");
      putln(indent.substring(1) + "); ");
    }
  }
  
  private void encodeColorPalette(int paletteSize) {
    int x, y;
    int[] paletteBuf = new int[paletteSize * 3];
    
    for (x = 0, y = 0; x < paletteSize; x++, y += 3) {
      JSIColor cPix = m_palette[x];
      paletteBuf[y] = cPix.getRed();
      paletteBuf[y + 1] = cPix.getGreen();
      paletteBuf[y + 2] = cPix.getBlue();
    }
    
    // paletteBuf length is a multiple of three, so the last base64 group needs no padding and the
    // round-trip check covers every byte.
    int[] encodedPaletteBuf = new int[((paletteBuf.length + 2) / 3) * 4];
    int[] paletteBuf2 = new int[paletteBuf.length];
    
    encodeBase64(paletteBuf, encodedPaletteBuf, paletteBuf.length);
    decodeBase64(encodedPaletteBuf, paletteBuf2, paletteBuf.length);
    
    if (!arrayEq(paletteBuf, paletteBuf2))
      throw new IllegalStateException("8 bit palette did not en/decode properly");
      
    m_encodedPalette = encodedPaletteBuf;
  }
  
  private void calcSampleStats(int[] histogram) {
    int x;
    
	// Init to out-of-bounds values so we can test 'em
    m_lowestSample = -1;
    m_highestSample = -1;
    // mostUsed starts at 0 and only a strictly larger count replaces it, so ties go to the lowest
    // sample. With an all-zero histogram, lowest and highest stay -1.
    m_mostUsedSample = 0;
    
    for (x = 0; x < histogram.length; x++) {
			// The array is indexed by sample rather than by color, so
			//   we can run through the whole thing
      if (histogram[x] > histogram[m_mostUsedSample])
        m_mostUsedSample = x;
        
      if (histogram[x] > 0) {
        if (m_lowestSample < 0)
          m_lowestSample = x;
          
        m_highestSample = x;
      }
    }
  }

	private void generateColorPalette(byte[]r, byte[] g, byte[] b) {
		// A 256-entry palette gets 3-3-2 bits of red, green and blue; a 64-entry palette gets
		// 2-2-2. Example for 256: index 229 (binary 11100101) has red 7, green 1, blue 1.
		int rBits = (r.length == 256 ? 3 : 2);
		int gBits = (g.length == 256 ? 3 : 2);
		int bBits = 2;

		int rShift = gBits + bBits;
		int gShift = bBits;
		int bShift = 0;

		// Palette index bits: red highest, then green, then blue lowest
		int rMask = ((0xFF >> (8 - rBits)) << rShift);
		int gMask = ((0xFF >> (8 - gBits)) << gShift);
		int bMask = ((0xFF >> (8 - bBits)) << bShift);

		for (int i=0; i < r.length; i++) {
			int rVal = (i & rMask) >> rShift;
			int gVal = (i & gMask) >> gShift;
			int bVal = (i & bMask) >> bShift;

			r[i] = (byte)JSIColor.getScaledValue(rBits, rVal);
			g[i] = (byte)JSIColor.getScaledValue(gBits, gVal);
			b[i] = (byte)JSIColor.getScaledValue(bBits, bVal);
		}
	}
	
  private void createColorPalette() {
    if (m_sourceImage == null)
      return;
      
    int paletteSize = 0;
    int paletteMax = (int)Math.pow(2, getBitsPerPixel());
    JSIColor cPix = null;
    Integer paletteIdx = null;
    int numClipBits = getNumClipBits();
    int[] histogram = new int[paletteMax];
    
    m_paletteMap = new HashMap();
    m_palette = new JSIColor[paletteMax];
    
    // On the recursive call m_palettedImage already holds the indexed copy, and that copy is kept.
    if (m_palettedImage == null) // This is a recursive method. 
      m_palettedImage = m_sourceImage;

    Arrays.fill(histogram, 0);
      
		for (int y=0; y < m_height; y++) {
			for (int x=0; x < m_width; x++) {
				
				cPix = new JSIColor(m_palettedImage.getRGB(x, y), numClipBits);
				paletteIdx = (Integer)m_paletteMap.get(cPix);
				
				if (paletteIdx != null) {
					histogram[paletteIdx.intValue()]++;
				} else {
					if (paletteSize < paletteMax) {
						m_palette[paletteSize] = cPix;
						histogram[paletteSize]++;
						m_paletteMap.put(cPix, new Integer(paletteSize));
						paletteSize++;
					} else {
						// We've exceeded our palette, exit loop.
			     	x=m_width;
			     	y=m_height;
						paletteSize=-1;
					}
				}
			}
		}
		
		// There are more distinct colors than the palette holds. The source is redrawn into an
		// indexed image over a fixed palette of paletteMax colors, with transparent areas filled
		// with black, and the scan is repeated on that copy. The copy has at most paletteMax
		// distinct colors.
		if (paletteSize == -1) {
			byte[] r = new byte[paletteMax];
			byte[] g = new byte[paletteMax];
			byte[] b = new byte[paletteMax];
			generateColorPalette(r, g, b);
			
			IndexColorModel colorModel = new IndexColorModel(8, paletteMax, r, g, b);
			BufferedImage palettedImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_BYTE_INDEXED, colorModel);
			palettedImage.getGraphics().drawImage(m_sourceImage, 0, 0, Color.BLACK, null);
			m_palettedImage = palettedImage;

			createColorPalette();

			return;
		}
		
		calcSampleStats(histogram);
			
    encodeColorPalette(paletteSize);
  }

	/**
   * Returns the <code>BufferedImage</code> that the
   *   <a href="#getCreateColorPalette()">color palette</a> is built from,
   *   building the palette first if needed.
   * <p>This is the source image itself, or an indexed-color copy of it
   *   when the source has more colors than the palette can hold.
   * @return the <code>BufferedImage</code> the color palette is based on
   */
  public BufferedImage getPalettedImage() {
  	if (m_palettedImage == null)
	  	createColorPalette();
  	
	  return m_palettedImage;
  }

  private void encode6() {
    int imgBufPos=0;
    int y, x;
    int rleBufPos=0;
    int numClipBits = getNumClipBits();
    
    int[] imgBuf = new int[(m_width * m_height)];
    int[] rleBuf = new int[imgBuf.length * 2];
    
    if (m_createColorPalette) {
			createColorPalette();
			
			for (y = 0; y < m_height; y++) {
			  for (x = 0; x < m_width; x++, imgBufPos++) {
				  JSIColor cPix = new JSIColor(m_palettedImage.getRGB(x, y), numClipBits);
		      // Uses m_palettedImage with the same clip bits createColorPalette used, so every
		      // pixel's color is already a key in m_paletteMap.
		      imgBuf[imgBufPos] = ((Integer)m_paletteMap.get(cPix)).intValue();
		    }
		    
		    // imgBufPos is now at the end of the row, so subtracting m_width gives the row start.
		    // Each row is encoded separately, so no run crosses a row boundary.
		    rleBufPos += rle6(imgBuf, imgBufPos - m_width, m_width, rleBuf, rleBufPos);
    	}
    } else {    
			int[] histogram = new int[(int)Math.pow(2, getBitsPerPixel())]; 
		  for (y = 0; y < m_height; y++) {
		    for (x = 0; x < m_width; x++, imgBufPos++) {
		      // The gray value is shifted right by two to fit the 64 values of a 6-bit sample. The
		      // mono palette maps it back, so the two low bits are lost.
		      imgBuf[imgBufPos] = new JSIColor(m_sourceImage.getRGB(x, y)).getGray(numClipBits) >> 2;
					histogram[imgBuf[imgBufPos]]++;
		    }
		    
		    rleBufPos += rle6(imgBuf, imgBufPos - m_width, m_width, rleBuf, rleBufPos);
		  }
				
			calcSampleStats(histogram);
    }
    
    int[] imgBuf2 = new int[imgBuf.length];
    
    rld6(rleBuf, imgBuf2);
    
    if (!arrayEq(imgBuf, imgBuf2))
      throw new IllegalStateException("something ain't right with 6 bit rle/rld.");
      
    m_encodedImageData = new int[rleBufPos];
    System.arraycopy(rleBuf, 0, m_encodedImageData, 0, rleBufPos);
  }
  
	/**
	 * encodes 8-bit data based on m_sourceImage and
	 *   sets the instance variable
	 */
  private void encode8() {
    int imgBufPos=0;
    int y, x;
    int rleBufPos = 0;
    int numClipBits = getNumClipBits();
    
    int[] imgBuf = new int[(m_width * m_height)];
    // two spare elements, since base64 works on groups of three
    int[] rleBuf = new int[imgBuf.length * 2 + 2];
    
    if (m_createColorPalette) {
			createColorPalette();
			
			for (y = 0; y < m_height; y++) {
			  for (x = 0; x < m_width; x++, imgBufPos++) {
				  JSIColor cPix = new JSIColor(m_palettedImage.getRGB(x, y), numClipBits);
		      imgBuf[imgBufPos] = ((Integer)m_paletteMap.get(cPix)).intValue();
		    }
		    
		    rleBufPos += rle8(imgBuf, imgBufPos - m_width, m_width, rleBuf, rleBufPos);
    	}
    } else {    
			int[] histogram = new int[(int)Math.pow(2, getBitsPerPixel())]; 
		  for (y = 0; y < m_height; y++) {
		    for (x = 0; x < m_width; x++, imgBufPos++) {
		      imgBuf[imgBufPos] = new JSIColor(m_sourceImage.getRGB(x, y)).getGray(numClipBits);
					histogram[imgBuf[imgBufPos]]++;
		    }
		    
		    rleBufPos += rle8(imgBuf, imgBufPos - m_width, m_width, rleBuf, rleBufPos);
		  }
				
			calcSampleStats(histogram);
    }
    
    // Each group of three values becomes four characters, and the last group is padded with the
    // zero elements past rleBufPos. No '=' is emitted. Example: 7 values give 3 groups, 12
    // characters.
    int[] encodedBuf = new int[((rleBufPos + 2) / 3) * 4];
    encodeBase64(rleBuf, encodedBuf, rleBufPos);

    int[] imgBuf2 = new int[imgBuf.length];
    int[] rleBuf2 = new int[rleBuf.length];

    // Compares only the first rleBufPos elements, since the padding is not data.
    decodeBase64(encodedBuf, rleBuf2, rleBufPos);
    if (!arrayEq(rleBuf, rleBuf2, rleBufPos))
      throw new IllegalStateException("something ain't right with 4_6 <-> 3_8.");

    rld8(rleBuf2, imgBuf2);
    
    if (!arrayEq(imgBuf, imgBuf2))
      throw new IllegalStateException("something ain't right with 8 bit rle/rld.");

    m_encodedImageData = encodedBuf;
  }
  
	/**
	 * Encodes m_sourceImage data into run-length encoded base64
	 *
	 * @param forceEncoding If TRUE, data is re-encoded. Set this to TRUE if
	 * <code>setNumClipBits()</code> or <code>setBitsPerPixel()</code>
	 * has been called since the last encoding.
	 */
  public void encode(boolean forceEncoding) {
    // Encoded data is cached and the setters do not clear it. Callers pass true after changing
    // bits per pixel, clip bits or the palette setting.
    if (!forceEncoding && isEncoded())
      return;
      
    // Clearing m_palettedImage matters, because createColorPalette rebuilds from the source image
    // only when it is null.
    m_encodedPalette = null;
    m_encodedImageData = null;
    m_paletteMap = null;
    m_palette = null;
    m_palettedImage = null;
    
    switch (getBitsPerPixel()) {
    case 6:
      encode6();
      break;
    case 8:
      encode8();
      break;
    default:
      throw new IllegalStateException("Unsupported Bits Per Pixel: " + getBitsPerPixel());
    }
  }
  
  public void encode() {
    encode(false);
  }
  
	/**
	 * @param buf The source samples.
	 * @param bufIdx The offset of the first sample to encode
	 * @param len The number of samples to encode
	 * @param rleBuf The buffer to fill with the run-length encoded data
	 * @param rleIdx Where to start filling 'rleBuf'.
	 *
	 * @return the number of elements written to rleBuf
	 */ 
  static int rle8(int[] buf, int bufIdx, int len, int[] rleBuf, int rleIdx) {
    int i=0, j, run;
    int eLen=0;
    
    for (i = 0; i < len; ) {
      run=1;
      
      // Scans for a run of equal samples at most 129 long, so that run - 2 fits in 0..127 and
      // stays below the 128 that marks a literal block. Example: 5, 5, 5 becomes 1, 5.
      for (j = (i + 1); (j < len
          && (run < (128 + 1))
          && buf[bufIdx + j] == buf[bufIdx + i]); j++, run++)
        ;
        
      if (run > 1) {
        // run
        rleBuf[rleIdx + eLen++] = (run - 2);
        // and the char at 'i'
        rleBuf[rleIdx + eLen++] = buf[bufIdx + i];
        i = j;
      } else {
        run = 0;
        int k = 1;
        
        // Literal branch. Each pass copies the element before j, so the element at j stays
        // unwritten until a later pass or the tail step. If j reached len, the last element is
        // appended and the count covers all of them. Otherwise run is lowered by one so the stored
        // count matches the elements actually copied. Example: 7, 8 at the end of a row gives 129,
        // 7, 8, and rld8 reads 129 - 127 = 2 literals.
        for (; (j < len
            && run < 127
            && buf[bufIdx + (j-1)] != buf[bufIdx + j]); j++, run++, k++) {
          rleBuf[rleIdx + eLen + k] = buf[bufIdx + (j - 1)];
        }
          
        // string of databits that are all unique, so
        //   write them as is, prefixed by a run count  
        if (j == len) {
          rleBuf[rleIdx + eLen + k++] = buf[bufIdx + (j - 1)];
          j++; // kick us out of loop
        } else {
          run--;
        }
        
        // count, then the data
        rleBuf[rleIdx + eLen] = (128 + run);
        eLen += k;
        // Restarts at j - 1 because that element was not copied: it either starts a run or did not
        // fit the 127 limit. When j was bumped past len, this ends the loop.
        i = j - 1;
      }
    }
    
    // Check the array to make sure our encoding was kosher
    for (i = 0; i < eLen; i++) {
      // Run codes are 0..127 and literal codes 128..255, so every element must fit in one byte
      // before encodeBase64 packs three to a group.
      if (rleBuf[rleIdx + i]> 255) {
        throw new IllegalStateException("rle8() has an out-of-bounds value in its stream at idx " +
        (rleIdx + i) + ": " + rleBuf[rleIdx + i]);
      }
    }
    
    return eLen;
  }
  
  
	/**
	 * @param buf The source samples.
	 * @param bufIdx The offset of the first sample to encode
	 * @param len The number of samples to encode
	 * @param rleBuf The buffer to fill with the run-length encoded data
	 * @param rleIdx Where to start filling 'rleBuf'.
	 *
	 * @return the number of elements written to rleBuf
	 */
  static int rle6(int[] buf, int bufIdx, int len, int[] rleBuf, int rleIdx) {
    int i=0, j=0, run;
    int eLen=0;
    
    for (i = 0; i < len; ) {
      run = 1;
      
      // Same scheme as rle8, scaled to 6 bits. Runs of 2..33 map to alphabet indices 0..31, and
      // literal blocks of 1..32 map to 32..63. Samples must be below 64 because each is written as
      // one base64 character, so this stream needs no further packing.
      for (j = (i + 1); (j < len
          && (run < (32 + 1))
          && buf[bufIdx + j] == buf[bufIdx+i]); j++, run++)
        ;
        
      if (run > 1) {
        // run
        rleBuf[rleIdx + eLen++] = BASE64_ALPHA.charAt(run - 2);
        // and the char at 'i'
        rleBuf[rleIdx + eLen++] = BASE64_ALPHA.charAt(buf[bufIdx + i]);
        i = j;
      } else {
        run = 0;
        int k = 1;
        
        for (; j < len
            && run < 31
            && buf[bufIdx + (j - 1)] != buf[bufIdx + j]; j++, run++, k++) {
          rleBuf[rleIdx + eLen + k] = BASE64_ALPHA.charAt(buf[bufIdx + (j - 1)]);
        }
     
        // string of databits that are all unique, so
        //   write them as is, prefixed by a run count  
        if (j == len) {
          rleBuf[rleIdx + eLen + k++] = BASE64_ALPHA.charAt(buf[bufIdx+(j - 1)]);
          j++; // kick us out of loop
        } else {
          run--;
        }
        
        // count, then the data
        rleBuf[rleIdx + eLen] = BASE64_ALPHA.charAt(32 + run);
        eLen += k;
        i = j - 1;
      }
    }
    
    for (i = 0; i < eLen; i++) {
      if (BASE64_ALPHA.indexOf(rleBuf[rleIdx + i]) < 0) {
        throw new IllegalStateException("rle6() has an out-of-bounds value in its stream at idx " +
        (rleIdx + i) + ": " + rleBuf[rleIdx + i]);
      }
    }
    
    return eLen;
  }
  
	/**
	 * Re-expands a 6-bit run-length encoded array
	 *
	 * @param rleBuf the 6-bit run-length encoded data, as base64 characters
	 * @param buf the buffer to fill with the decoded samples
	 */
  static void rld6(int[] rleBuf, int[] buf) {
    int run;
    int i = 0, k = 0;
    
    while (i < buf.length) {
      // An index below 32 means index + 2 copies of the next character; otherwise it means index -
      // 31 literal characters. Example: "BF" expands to three samples of 5.
      run = BASE64_INVERSE[rleBuf[k++]];
      
      if (run < 32) {
        run += 2;
        
        while (run > 0) {
          run--;
          buf[i++] = BASE64_INVERSE[rleBuf[k]];
        }
        k++;
      } else {
        run -= 31;
        
        while (run > 0) {
          run--;
          buf[i++] = BASE64_INVERSE[rleBuf[k++]];
        }
      }
    }
  }
  
	/**
	 * Re-expands an 8-bit run-length encoded array
	 *
	 * @param rleBuf the 8-bits-per-element run-length encoded data buffer
	 * @param buf the buffer to fill with the decoded samples
	 */
  static void rld8(int[] rleBuf, int[] buf) {
    int run;
    int i = 0, k=0;
    
    while (i < buf.length) {
      // Decoding stops once buf is full, so zero padding after the real codes is never read as a
      // code.
      run = rleBuf[k++];
      
      if (run < 128) {
        run += 2;
        
        while (run > 0) {
          run--;
          buf[i++] = rleBuf[k];
        }
        k++;
      } else {
        run -= 127;
        
        while (run > 0) {
          run--;
          buf[i++] = rleBuf[k++];
        }
      }
    }
  }
  
  
/*=========================================================================
 *	Base64 functions
 *=======================================================================*/
  
  private static final String BASE64_ALPHA =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
  private static int[] BASE64_INVERSE = null;
  
  static {
    int maxVal = -1;
    int i;
    
    for (i = 0; i < BASE64_ALPHA.length(); i++) {
      if (BASE64_ALPHA.charAt(i) > maxVal) {
        maxVal = BASE64_ALPHA.charAt(i);
      }
    }
    
    // Sized by the largest character code, so every alphabet character indexes it directly.
    BASE64_INVERSE = new int[maxVal + 1];
    
    for (i = 0; i < BASE64_ALPHA.length(); i++) {
      BASE64_INVERSE[BASE64_ALPHA.charAt(i)] = i;
    }
  }
  
  static int encodeBase64(int[] data, int[] encoded, int len) {
    int i=0, j=0;
    int packedBits = 0;
    
    // Reads three values per group, so data must hold len rounded up to a multiple of three. Each
    // value must be 0..255 to fit its 8 bits.
    for (i = 0, j = 0; i < len; i+= 3, j += 4) {
      packedBits = (data[i] << 16)
                    | (data[i+1] << 8)
                    | (data[i+2] );
                    
      encoded[j] = BASE64_ALPHA.charAt(packedBits >> 18);
      encoded[j+1] = BASE64_ALPHA.charAt((packedBits >> 12) & 0x3F);
      encoded[j+2] = BASE64_ALPHA.charAt((packedBits >> 6) & 0x3F);
      encoded[j+3] = BASE64_ALPHA.charAt(packedBits & 0x3F);
    }
    
    len = ((len + 2) / 3) * 4;
    
    for (i = 0; i < len; i++) {
      if (BASE64_ALPHA.indexOf(encoded[i]) < 0) {
        throw new IllegalStateException("encoded[" + i + "] out of bounds: " + encoded[i]);
      }
    }
    
    return len;
  }
  
	/**
	 * <p>For performance reasons, this method does NOT check to make sure that
	 * indexes aren't out of range. It assumes valid data.
	 * @throws ArrayIndexOutOfBoundsException
	 */
  static void decodeBase64(int[] encoded, int[] data, int len) {
    int i = 0;
    int j;
    int packedBits = 0;
    
    // Writes three values per group, so data must be long enough for len rounded up to a multiple
    // of three.
    for (j = 0; j < len; j += 3) {
      packedBits =(BASE64_INVERSE[encoded[i]] << 18)
                    | (BASE64_INVERSE[encoded[i+1]] << 12)
                    | (BASE64_INVERSE[encoded[i+2]] << 6)
                    | BASE64_INVERSE[encoded[i+3]];
                    
      data[j] = packedBits >> 16;
      data[j+1] = (packedBits >> 8) & 0xFF;
      data[j+2] = packedBits & 0xFF;
      i += 4;
    }
  }
  
  
  static void decodeBase64(int[] encoded, int[] data) {
    decodeBase64(encoded, data, (encoded.length * 3) / 4);
  }
  

  static boolean arrayEq(int[] a, int[] b, int len) {
    // Compares the first len elements, from the end backward.
    len--;
    
    for (; len >= 0; len--) {
      if (a[len] != b[len])
        return false;
    }
    
    return true;
  }
  
  static boolean arrayEq(int[] a, int[] b) {
    if (a.length != b.length)
      return false;
      
    return arrayEq(a, b, a.length);
  }
}
