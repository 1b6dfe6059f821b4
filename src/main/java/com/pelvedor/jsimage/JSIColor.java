package com.pelvedor.jsimage;

public class JSIColor {
	/**
	 * The (approximate) fraction of the Gray scale intensity that is
	 * contributed by the Red component of an RGB color
	 */
	private static final double GRAY_RED_FRACTION = 0.30D;
	
	/**
	 * The (approximate) fraction of the Gray scale intensity that is
	 * contributed by the Green component of an RGB color
	 */
	private static final double GRAY_GREEN_FRACTION = 0.55D;
	
	/**
	 * The (approximate) fraction of the Gray scale intensity that is
	 * contributed by the Blue component of an RGB color
	 */
	private static final double GRAY_BLUE_FRACTION = 0.15D;
	
	/**
	 * Lookup tables indexed by the number of clipped bits; each maps a
	 * reduced-precision sample back onto the full 0..255 range.
	 */
	private static int[][] s_iMap = new int[8][];
	
	static {
		// Table i serves i clipped bits and has 2^(8-i) entries: 256 for no clipping, down to 2
		// for seven clipped bits.
		for(int i = 0; i < s_iMap.length; i++) {
			s_iMap[i] = new int[(int)Math.pow(2, 8-i)];
			initIMap(s_iMap[i]);
		}
	}
	private static void initIMap(int[] iMap) {
		for(int i = 0; i < iMap.length; i++) {
			// Spreads the entries evenly over 0..255 and rounds half up. A 4-entry table holds 0,
			// 85, 170, 255.
			iMap[i] = (int)Math.floor((double)i / (iMap.length-1) * 255D + 0.5D);
		}
	}

	/**
	 * bitsPerSample must be 1..8, and value must be below 2^bitsPerSample or the lookup throws.
	 */
	public static int getScaledValue(int bitsPerSample, int value) {
		return s_iMap[8-bitsPerSample][value];
	}
	public static int getRed(int argb){
		// The shift binds tighter than the mask, so the byte is shifted down before masking. Alpha
		// bits are dropped.
		return argb >> 16 & 0xff;
	}
	public static int getGreen(int argb){
		return argb >> 8 & 0xff;
	}
	public static int getBlue(int argb){
		return argb & 0xff;
	}
	
	private int m_r = -1;
	private int m_g = -1;
	private int m_b = -1;
	
	/**
	 * Components must be 0..255 and numClipBits 0..7. With 2 clipped bits, 200 becomes 50, which
	 * maps to 202 in the 64-entry table.
	 */
	public JSIColor(int r, int g, int b, int numClipBits) {
		m_r = s_iMap[numClipBits][r >> numClipBits];
		m_g = s_iMap[numClipBits][g >> numClipBits];
		m_b = s_iMap[numClipBits][b >> numClipBits];
	}
	
	public JSIColor(int argb, int numClipBits) {
		this(getRed(argb), getGreen(argb), getBlue(argb), numClipBits);
	}
	
	public JSIColor(int argb) {
		this(getRed(argb), getGreen(argb), getBlue(argb), 0);
	}
	
	public JSIColor(int[] pix, int inset, int numClipBits) {
		this(pix[inset], pix[inset+1], pix[inset+2], numClipBits);
	}
	
	public JSIColor(int[] pix, int inset) {
		this(pix[inset], pix[inset+1], pix[inset+2], 0);
	}
	
	public JSIColor(int[] pix) {
		this(pix, 0, 0);
	}
	
	public boolean equals(Object o) {
		if(!(o instanceof JSIColor)) return false;
		JSIColor c = (JSIColor)o;
		return (this.m_r == c.m_r) && (this.m_g == c.m_g) && (this.m_b == c.m_b);
	}

	public int getGray() {
		// The weights sum to 1.0, so the rounded result stays within 0..255.
		return (int)Math.floor(m_g*GRAY_GREEN_FRACTION + m_r*GRAY_RED_FRACTION + m_b*GRAY_BLUE_FRACTION + 0.5D);
	}
	
	public int getGray(int numClipBits) {
		return s_iMap[numClipBits][getGray()>>numClipBits];
	}
	
	public int getRed() {
		return m_r;
	}
	
	public int getGreen() {
		return m_g;
	}
	
	public int getBlue() {
		return m_b;
	}
	
	public int getARGB() {
		// No alpha bits are set. hashCode uses this value, so it stays consistent with equals.
		return (m_r << 16) | (m_g << 8) | m_b;
	}
	
	public int hashCode() {
		return getARGB();
	}

	public String toString() {
		return new StringBuffer()
			.append("rgb(").append(m_r).append(", ").append(m_g).append(", ").append(m_b).append(")")
			.toString();
	}
}
