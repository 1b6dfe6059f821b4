/*
 * Swing panel that draws a BufferedImage scaled by a zoom factor and centered, with an optional
 * caption along the bottom, or a blue crossed box when no image is set. setImage and setZoom both
 * recompute the scaled size before repainting, so paintComponent only reads the cached width and
 * height.
 */
package com.pelvedor.tojsimage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ImageDisplayPane extends JPanel {
	private static final long serialVersionUID = 
		"com.pelvedor.tojsimage.ImageDisplayPane.v01".hashCode();
	
	private BufferedImage m_image = null;
	private double m_zoom = 1.0D;
	private int m_displayWidth = 0;
	private int m_displayHeight = 0;
	
	private JLabel m_label = null;
	
	public ImageDisplayPane(String label) {
		super(new BorderLayout());
		setBackground(Color.LIGHT_GRAY);
		if(label != null) {
			m_label = new JLabel(label, JLabel.CENTER);
			add(m_label, BorderLayout.SOUTH);
		}
	}
	
	public ImageDisplayPane() {
		this(null);
	}
	
	public BufferedImage getImage() {
		return m_image;
	}
	
	public void setImage(BufferedImage image) {
		m_image = image;
		adjustDisplaySize();
		repaint();
	}
	
	public double getZoom() {
		return m_zoom;
	}
	
	/**
	 * A negative zoom shows an error dialog and returns false, keeping the old zoom.
	 */
	public boolean setZoom(double zoom) {
		if(zoom < 0D) {
			JOptionPane.showMessageDialog(
				this, 
				new StringBuffer()
					.append("Illegal zoom: ").append(zoom)
					.append(" value must be greater than zero.")
					.toString(),
				"Zoom Error",
				JOptionPane.ERROR_MESSAGE
			);
			return false;
		}
		m_zoom = zoom;
		adjustDisplaySize();
		repaint();
		return true;
	}
	
	protected void adjustDisplaySize() {
		if(m_image != null) {
			// Rounds half up: a 101-pixel side at zoom 0.5 gives floor(50.5 + 0.5) = 51. With no
			// image the previous size is kept.
			m_displayWidth = (int)Math.floor(m_image.getWidth() * m_zoom + 0.5);
			m_displayHeight = (int)Math.floor(m_image.getHeight() * m_zoom + 0.5);
		}
	}
	
	protected int getLabelHeight() {
		return (m_label==null) ? 0 : m_label.getPreferredSize().height;
	}
	

	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		try {
			if(m_image == null) {
				int top = 0;
				int left = 0;
				// Stops the cross above the caption label.
				int bottom = getHeight() - getLabelHeight();
				int right = getWidth(); 
				
				g.setColor(Color.BLUE);
				g.drawLine(left, top, right, bottom);
				g.drawLine(left, bottom, right, top);
				g.drawRect(left, top, right, bottom);
			} else {
				// Centers the scaled image: a panel width of 300 with a display width of 200 gives
				// dx1 = 50.
				int dx1 = ( getWidth() - m_displayWidth)/2;
				int dy1 = ( getHeight() - m_displayHeight)/2;
				int dx2 = dx1 + m_displayWidth;
				int dy2 = dy1 + m_displayHeight;
				int sx1 = 0;
				int sy1 = 0;
				int sx2 = m_image.getWidth();
				int sy2 = m_image.getHeight();
				// Maps the whole source image onto the destination rectangle, scaling it and
				// painting transparent pixels in the panel background color.
				g.drawImage(
					m_image,
					dx1,dy1,dx2,dy2,
					sx1,sy1,sx2,sy2,
					getBackground(),
					this
				);
			}
			
		} catch (Throwable t) { t.printStackTrace(); }
	}
	
}
