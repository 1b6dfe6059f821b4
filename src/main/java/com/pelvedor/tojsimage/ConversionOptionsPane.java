/*
 * Swing panel for editing the conversion settings of the JSImage owned by the parent
 * ToJSImagePane: palette type, bits per sample, number of clipped low bits, JavaScript variable
 * name and output line length. updateControlSettings copies the image's current settings into the
 * controls, and disables the inputs when the parent has no image. Each button and radio listener
 * writes its change straight into the JSImage and then calls refreshPreviewImage, which has the
 * parent redraw and shows the new encoded size. The m_ignoreEvents flag, shared with the two focus
 * listener classes, marks spans where code rather than the user is setting the controls.
 */
package com.pelvedor.tojsimage;

import com.pelvedor.jsimage.JSImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ConversionOptionsPane extends JPanel {
	/**
	 * Magic Number
	 */
	private static final long serialVersionUID = 0L;
	
	/**
	 * Owner of the JSImage; every read or write of a setting goes through it.
	 */
	private ToJSImagePane m_parent = null;
	
	private JButton m_moreClipBits = null;
	private JButton m_fewerClipBits = null;
	private JLabel m_clipBitsTxt = null;
	private JRadioButton m_colorRadio = null;
	private JRadioButton m_grayscaleRadio = null;
	private JRadioButton m_eightBitRadio = null;
	private JRadioButton m_sixBitRadio = null;
	/**
	 * Package-private so the focus listener classes can read the entered text.
	 */
	JTextField m_jsVariableName = null;
	JTextField m_ppLineLength = null;
	private JLabel m_encodedSizeTxt = null;
	
	/**
	 * Set true around programmatic control updates, and each listener here and in the focus
	 * listener classes returns early while it is set. LineLengthFocusListener also sets it while
	 * rewriting its field.
	 */
	boolean m_ignoreEvents = false;
	
	public ConversionOptionsPane(ToJSImagePane parent) {
		super(new GridBagLayout());

		m_parent = parent;
		
		// Layout must run first, since updateControlSettings dereferences the controls it creates.
		try {
			initializeLayout();
			updateControlSettings();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void updateControlSettings() {
		// No image: disable the inputs and return before any JSImage getter is reached.
		if(getJSImage() == null) {
			m_ignoreEvents = true;
			m_fewerClipBits.setEnabled(false);
			m_moreClipBits.setEnabled(false);
			m_clipBitsTxt.setEnabled(false);
			m_colorRadio.setEnabled(false);
			m_grayscaleRadio.setEnabled(false);
			m_eightBitRadio.setEnabled(false);
			m_sixBitRadio.setEnabled(false);
			m_jsVariableName.setEnabled(false);
			m_ppLineLength.setEnabled(false);
			m_ignoreEvents = false;
			return;
		}
		
		m_ignoreEvents = true;
		
		m_clipBitsTxt.setEnabled(true);
		m_colorRadio.setEnabled(true);
		m_grayscaleRadio.setEnabled(true);
		m_eightBitRadio.setEnabled(true);
		m_sixBitRadio.setEnabled(true);
		m_jsVariableName.setEnabled(true);
		m_ppLineLength.setEnabled(true);

		// The clip range is 0 to bitsPerPixel-1, so at 6 bits per pixel with 5 clipped bits '>' is
		// disabled and '<' enabled.
		m_fewerClipBits.setEnabled((getJSImage().getNumClipBits() > 0));
		m_moreClipBits.setEnabled(getJSImage().getNumClipBits() < (getJSImage().getBitsPerPixel() -1));
		
		m_clipBitsTxt.setText(Integer.toString(getJSImage().getNumClipBits()));
		m_colorRadio.setSelected(getJSImage().getCreateColorPalette());
		m_grayscaleRadio.setSelected(!getJSImage().getCreateColorPalette());
		m_eightBitRadio.setSelected(getJSImage().getBitsPerPixel() == 8);
		// Any depth other than 8 is shown as six bits.
		m_sixBitRadio.setSelected(!m_eightBitRadio.isSelected());
		m_jsVariableName.setText(getJSImage().getJSVariableName());
		m_ppLineLength.setText(Integer.toString(getJSImage().getPrettyPrintLineLength()));
		m_encodedSizeTxt.setText(Integer.toString(getJSImage().getEncodedDataSize()));
		
		m_ignoreEvents = false;
	}
	
	/**
	 * Returns whatever the parent holds; updateControlSettings treats null as no image being
	 * loaded.
	 */
	final JSImage getJSImage() {
		return m_parent.getJSImage();
	}
	
	private void refreshPreviewImage() {
		// The parent refresh runs before the encoded size is read back from the JSImage.
		m_parent.refreshPreviewImage();
		m_encodedSizeTxt.setText(Integer.toString(getJSImage().getEncodedDataSize()));
	}
	
	private void initializeLayout() throws Exception {
		this.setBorder(BorderFactory.createLoweredBevelBorder());
		this.setPreferredSize(new Dimension(250, 130));

		final ButtonGroup colorGrayscaleGroup = new ButtonGroup();
		final ButtonGroup bitsPerSampleGroup = new ButtonGroup();
		
		m_colorRadio = new JRadioButton("Color", true);
		m_grayscaleRadio = new JRadioButton("Grayscale", false);
		m_eightBitRadio = new JRadioButton("Eight Bits per Sample", true);
		m_sixBitRadio = new JRadioButton("Six Bits per Sample", false);
		
		m_jsVariableName = new JTextField("Image1");
		m_ppLineLength = new JTextField("100");
		
		// Shows JSImage.getEncodedDataSize, updated after each setting change.
		m_encodedSizeTxt = new JLabel("0", JLabel.CENTER);
		
		m_fewerClipBits = new JButton("<");
		m_moreClipBits = new JButton(">");
		m_fewerClipBits.setPreferredSize(new Dimension(45, 22));
		m_moreClipBits.setPreferredSize(new Dimension(45, 22));
		m_clipBitsTxt = new JLabel("0", JLabel.CENTER);
		m_clipBitsTxt.setPreferredSize(new Dimension(25, 20));
		m_fewerClipBits.setEnabled(false);
		
		final JLabel jsVarNameLabel = new JLabel("JavaScript Variable", JLabel.RIGHT);
		final JLabel clipBitsLabel = new JLabel("Bottom Bits to Clip", JLabel.CENTER);
		final JLabel lineLengthLabel = new JLabel("Output Line Length", JLabel.RIGHT);
		final JLabel encodedSizeLabel = new JLabel("Encoded Data Size", JLabel.CENTER);

		m_jsVariableName.setPreferredSize(new Dimension(75, 20));
		m_clipBitsTxt.setBackground(Color.white);
		m_clipBitsTxt.setBorder(BorderFactory.createLineBorder(Color.black));
		m_encodedSizeTxt.setPreferredSize(new Dimension(80, 20));
		m_encodedSizeTxt.setBorder(BorderFactory.createLineBorder(Color.black));
		m_clipBitsTxt.setPreferredSize(new Dimension(20, 20));
		m_ppLineLength.setPreferredSize(new Dimension(75, 20));
		
		m_ppLineLength.setText("100");
		
		colorGrayscaleGroup.add(m_colorRadio);
		colorGrayscaleGroup.add(m_grayscaleRadio);
		bitsPerSampleGroup.add(m_eightBitRadio);
		bitsPerSampleGroup.add(m_sixBitRadio);
		
		m_colorRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Ignore events fired while the controls are updated programmatically.
				if(m_ignoreEvents) return;
				
				getJSImage().setCreateColorPalette(m_colorRadio.isSelected());
				refreshPreviewImage();
			}
		});
		
		m_grayscaleRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Ignore events fired while the controls are updated programmatically.
				if(m_ignoreEvents) return;
				
				// Reads the color radio, not this one: in the shared ButtonGroup it is false
				// whenever grayscale is selected, so this stores false.
				getJSImage().setCreateColorPalette(m_colorRadio.isSelected());
				refreshPreviewImage();
			}
		});
		

		m_sixBitRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Ignore events fired while the controls are updated programmatically.
				if(m_ignoreEvents) return;
				
				getJSImage().setBitsPerPixel(6);
				refreshPreviewImage();
			}
		});
		
		m_eightBitRadio.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Ignore events fired while the controls are updated programmatically.
				if(m_ignoreEvents) return;
				
				getJSImage().setBitsPerPixel(8);
				refreshPreviewImage();
			}
		});
		
		m_fewerClipBits.setEnabled(false);
		m_fewerClipBits.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Ignore events fired while the controls are updated programmatically.
				if(m_ignoreEvents) return;
				
				// Steps down by one, floored at 0; reaching 0 disables '<', and '>' is re-enabled
				// because one step down always leaves room to go up. The label and the JSImage are
				// updated before the preview refresh.
				int bits = getJSImage().getNumClipBits();
				if(bits > 0) bits -= 1;
				if(bits == 0) m_fewerClipBits.setEnabled(false);
				if(!m_moreClipBits.isEnabled()) m_moreClipBits.setEnabled(true);
				m_clipBitsTxt.setText(Integer.toString(bits));
				getJSImage().setNumClipBits(bits);
				refreshPreviewImage();
			}
		});

		m_moreClipBits.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Ignore events fired while the controls are updated programmatically.
				if(m_ignoreEvents) return;
				
				int bits = getJSImage().getNumClipBits();
				// Steps up by one, capped at bitsPerPixel-1: with 8 bits, 6 becomes 7, and 7 >= 7
				// disables '>'.
				if(bits < (getJSImage().getBitsPerPixel() -1)) bits += 1;
				if(bits >= (getJSImage().getBitsPerPixel() -1)) m_moreClipBits.setEnabled(false);
				if(!m_fewerClipBits.isEnabled()) m_fewerClipBits.setEnabled(true);
				m_clipBitsTxt.setText(Integer.toString(bits));
				getJSImage().setNumClipBits(bits);
				refreshPreviewImage();
			}
		});
		
		// The text field values are applied when the field loses focus.
		m_jsVariableName.addFocusListener(new JSVariableNameFocusListener(this));
		
		m_ppLineLength.addFocusListener(new LineLengthFocusListener(this));

		// One constraints object is reused for every cell, because GridBagLayout copies the
		// constraints on each add and later changes do not affect components already added. Row 0
		// holds the three control groups, row 1 the captions, and row 2 the matching fields under
		// them.
		JPanel tPane = null, tPane2 = null;
		GridBagConstraints gbc = 
			new GridBagConstraints(
				0,0,                      // x, y
				1,1,                      // width, height
				0.0D,0.0D,                // weightX, weightY
				GridBagConstraints.CENTER,// anchor
				GridBagConstraints.NONE,  // fill
				new Insets(5,5,5,5),      // insets
				0,0                       // ipadx, ipady
			);
			
		tPane = new JPanel(new BorderLayout());
		tPane.add(m_colorRadio, BorderLayout.NORTH);
		tPane.add(m_grayscaleRadio, BorderLayout.SOUTH);
		this.add(tPane, gbc);

		tPane = new JPanel(new BorderLayout());
		tPane.add(m_eightBitRadio, BorderLayout.NORTH);
		tPane.add(m_sixBitRadio, BorderLayout.SOUTH);
		gbc.gridx = 1;
		this.add(tPane, gbc);
		
		tPane = new JPanel(new BorderLayout());
		tPane.add(clipBitsLabel, BorderLayout.NORTH);
		tPane2 = new JPanel(new BorderLayout());
		tPane2.add(m_fewerClipBits, BorderLayout.WEST);
		tPane2.add(m_clipBitsTxt, BorderLayout.CENTER);
		tPane2.add(m_moreClipBits, BorderLayout.EAST);
		tPane.add(tPane2, BorderLayout.SOUTH);
		gbc.gridx = 2;
		this.add(tPane, gbc);
		
		// From here on, a zero bottom inset and a 2-pixel top inset on row 2 keep each field close
		// to its caption in row 1.
		gbc.insets.bottom = 0;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets.top = 5;
		this.add(jsVarNameLabel, gbc);
		gbc.insets.top = 2;
		gbc.gridy = 2;
		this.add(m_jsVariableName, gbc);

		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.insets.top = 5;
		this.add(lineLengthLabel, gbc);
		
		gbc.gridy = 2;
		gbc.insets.top = 2;
		this.add(m_ppLineLength, gbc);
		
		gbc.gridx = 2;
		gbc.gridy = 1;
		gbc.insets.top = 5;
		this.add(encodedSizeLabel, gbc);
		
		gbc.insets.top = 2;
		gbc.gridy = 2;
		this.add(m_encodedSizeTxt, gbc);
	}
}
