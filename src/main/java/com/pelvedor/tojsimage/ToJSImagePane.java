package com.pelvedor.tojsimage;

import com.pelvedor.jsimage.JSImage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

/**	ToJSImagePane.java
	
	A visual component that manages image decoding, display and conversion.
*/
public class ToJSImagePane extends JPanel
{
	//Message shown if conversion loses color resolution
	private static final String COLOR_RES_LOST_WARNING =	"Color resolution was lost during palettization of this image.\nYou might want to use an image editor such as The GIMP to palettize\nyour source image first.  The palettization done by this program is\nnot nearly as good as what you would find in a product dedicated to\nimage manipulation.";
		
	//serial version UID
	private static final long serialVersionUID = "com.pelvedor.tojsimage.ToJSImagePane.v01".hashCode();
		
	//Reference to source file used
	private File					m_sourceFile =				null;
		
	//The javascript image encoder/decoder
	private JSImage					m_jsImage =					null;
		
	//The panel where the source image is displayed
	private ImageDisplayPane		m_sourceImagePane =			null;
		
	//A panel to hold the source image pane
	private JPanel					m_sourceHolder =			null;
		
	//The panel where the destination image is displayed
	private ImageDisplayPane		m_previewImagePane =		null;
	//A panel to hold the preview image pane
	private JPanel					m_previewHolder =			null;
		
	//The panel containing conversion options
	private ConversionOptionsPane	m_controlPanel =			null;
		
	//The splitter that holds the images
	private JSplitPane				m_viewSplitter =			null;
	//The split proportion of the view splitter
	private double					m_viewDividerLocation =		0.5;
	//A flag to avoid calling code when updating the view divider location
	private boolean					m_ignoreDividerChange =		false;

	//A flag to avoid repeating warnings about color palette resolution
	private boolean					m_colorResWarningGiven =	false;
		
	/** Constructor */
	public ToJSImagePane()
	{
		super(new GridBagLayout());
		
		try
		{
			initializeLayout();
		}
		catch ( Throwable th )
		{
			// Layout failures are only printed, so the panel may be left partly built.
			th.printStackTrace();
		}
	}

	/** Set up the layout */
	private void initializeLayout()
	{
		//Create the main control panel
		m_controlPanel = new ConversionOptionsPane( this );

		//Create a split pane to hold images
		m_viewSplitter = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );

		//Create both images
		m_sourceImagePane = new ImageDisplayPane( "Source Image" );
		m_sourceHolder = new JPanel( new GridBagLayout() );
		m_previewImagePane = new ImageDisplayPane( "Output Preview" );
		m_previewHolder = new JPanel( new GridBagLayout() );

		//Create constraints object
		GridBagConstraints gbc = new GridBagConstraints();
			// These constraints are reused for every add. GridBagLayout keeps its own copy, so
			// later changes affect only components added afterwards.
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.weightx = 1.0f;
			gbc.weighty = 1.0f;
			gbc.gridwidth = 1;
			gbc.gridheight = 1;
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.BOTH;
			
		//Add source panel
		m_sourceHolder.add( m_sourceImagePane, gbc );
		m_viewSplitter.setLeftComponent( m_sourceHolder );
		
		//Add output panel
		m_previewHolder.add( m_previewImagePane, gbc );
		m_viewSplitter.setRightComponent( m_previewHolder );
		
		//Set a resize event listener
		this.addComponentListener( new ComponentAdapter()
		{
			public void componentResized( ComponentEvent ce )
			{
				handleResize();
			}
		} );
		
		//Track divider location changes through source pane resizes
		m_sourceImagePane.addComponentListener( new ComponentAdapter()
		{
			// Moving the divider resizes the source pane, so this is how divider drags are
			// recorded.
			public void componentResized( ComponentEvent ce )
			{
				handleDividerChange();
			}
		} );
		
		//Add the splitter
		add( m_viewSplitter, gbc );
		
		//Add the control panel
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.gridy = 1;
		// Zero vertical weight gives all extra height to the splitter, and the control panel keeps
		// its preferred height.
		gbc.weighty = 0.0f;
		add( m_controlPanel, gbc );
	}
	
	/** Open the given image */
	public boolean loadSourceImage( File sourceFile )
	{
		Exception ex = null;
		JSImage jsImage = null;
		
		try
		{
			jsImage = new JSImage( sourceFile );
		}
		catch ( IllegalArgumentException iae )
		{
			ex = iae;
		}
		catch ( IOException ioe )
		{
			ex = ioe;
		}
		
		// On a failed load the current file and image stay unchanged.
		if (ex != null)
		{
			JOptionPane.showMessageDialog( this, "Error opening "+ sourceFile.getName() +":\n"+ ex.getMessage(), "Bad Image Error", JOptionPane.ERROR_MESSAGE );
			
			return false;
		}
			
		//Reset the color resolution warning flag
		m_colorResWarningGiven = false;
		
		//Store the file and JSImage objects
		setSourceFile( sourceFile );
		setJSImage( jsImage );
		
		//Reset the split layout
		m_viewSplitter.setDividerLocation( 0.5 );
		
		//Success
		return true;
	}

	/** Refresh the preview image */
	public void refreshPreviewImage()
	{
		if ( getJSImage() == null ) return;
		
		BufferedImage previewImage = null;
		
		try
		{
			//Generate a new image
			previewImage = getJSImage().toImage( true );
				
			//Display the new image
			setPreviewImage( previewImage );
			
			//Check for lost color resolution
			if ( getJSImage().getCreateColorPalette() &&
			getJSImage().getSourceImage() != getJSImage().getPalettedImage() &&
			m_colorResWarningGiven == false )
			{
				m_colorResWarningGiven = true;
				
				JOptionPane.showMessageDialog( this, COLOR_RES_LOST_WARNING, "Conversion Warning", JOptionPane.WARNING_MESSAGE );
			}
		}
		catch ( IllegalStateException ex )
		{
			// IllegalStateException is reported as a conversion problem. Anything else below is
			// treated as an internal error and also printed.
			JOptionPane.showMessageDialog( this, "Error Converting Image:\n"+ ex.getMessage(), "Conversion Error", JOptionPane.ERROR_MESSAGE );
		}
		catch ( Throwable ex )
		{
			JOptionPane.showMessageDialog( this, "Internal Error Converting Image:\n"+ ex.getMessage(), "Internal Conversion Error", JOptionPane.ERROR_MESSAGE );
			
			ex.printStackTrace();
		}
	}
		
	/** Finalize layout */
	protected void finalizeLayout()
	{
		//Reset the image divider
		m_viewSplitter.setDividerLocation( 0.5 );
	}
		
	/** Handle a resize event */
	protected void handleResize()
	{
		// On a resize the saved proportion is re-applied, so the split keeps its ratio instead of
		// its pixel position.
		m_ignoreDividerChange = true;
			
		//Apply the saved divider location
		m_viewSplitter.setDividerLocation( m_viewDividerLocation );

		m_ignoreDividerChange = false;
	}
		
	/** Handle a divider change event */
	protected void handleDividerChange()
	{
		// Skipped while handleResize is applying the stored proportion, so that step does not
		// overwrite it.
		if ( m_ignoreDividerChange == true ) return;
		
		double dividerLocation = 0.0;
		
		//Calculate the proportion of the splitter used by the source image
		if ( m_viewSplitter.getOrientation() == JSplitPane.HORIZONTAL_SPLIT )
		{
			// Proportion of the two image panes taken by the source. For example, widths 300 and
			// 500 give 300 / 800 = 0.375. The divider's own width is not counted.
			dividerLocation = m_sourceImagePane.getWidth() / (double)( m_sourceImagePane.getWidth() + m_previewImagePane.getWidth() );
		}
		else
		{
			dividerLocation = m_sourceImagePane.getHeight() / (double)( m_sourceImagePane.getHeight() + m_previewImagePane.getHeight() );
		}
		
		// When both panes are zero-sized the ratio is 0/0, which is NaN and fails both tests. The
		// last good proportion is then kept.
		if ( dividerLocation >= 0.0 && dividerLocation <= 1.0 )
		{
			m_viewDividerLocation = dividerLocation;
		}
	}
		
	/** Set the current source file */
	protected void setSourceFile( File sourceFile )
	{
		m_sourceFile = sourceFile;
	}
		
	/** Set the current JSImage object */
	protected void setJSImage( JSImage jsImage )
	{
		// jsImage must be non-null. The source is displayed first, then the preview is generated,
		// and the option controls are synced last.
		m_jsImage = jsImage;
			
		//Display the source
		setSourceImage( jsImage.getSourceImage() );
			
		//Generate a preview image
		refreshPreviewImage();
			
		//Reset all of the conversion options in the control pane
		m_controlPanel.updateControlSettings();
	}
		
	/** Set the preview image */
	protected void setPreviewImage( BufferedImage previewImage )
	{
		m_previewImagePane.setImage( previewImage );
	}
		
	/** Get the preview image */
	public BufferedImage getPreviewImage()
	{
		return m_previewImagePane.getImage();
	}
		
	/** Get the source image */
	public BufferedImage getSourceImage()
	{
		return m_sourceImagePane.getImage();
	}
		
	/** Set the source image */
	protected void setSourceImage( BufferedImage image )
	{
		m_sourceImagePane.setImage( image );
	}
		
	/** Get the current source file */
	public File getSourceFile()
	{
		return m_sourceFile;
	}
		
	/** Get the current JSImage object */
	public JSImage getJSImage()
	{
		return m_jsImage;
	}
		
	/** Get the current image zoom value */
	public double getImageZoom()
	{
		return m_sourceImagePane.getZoom();
	}
		
	/** Set the zoom level of both images */
	public boolean setImageZoom( double zoom )
	{
		// The && short-circuits. If the source pane rejects the zoom, the preview pane is left
		// unchanged and false is returned.
		return m_sourceImagePane.setZoom( zoom ) &&
			m_previewImagePane.setZoom( zoom );
	}
		
	/** Show the images side-by-side (horizontally) */
	public void showImagesSideBySide()
	{
		//If the images are already side-by-side, nothing to do
		if ( m_viewSplitter.getOrientation() == JSplitPane.HORIZONTAL_SPLIT ) return;
			
		m_viewSplitter.setOrientation( JSplitPane.HORIZONTAL_SPLIT );
		// After a change of orientation the split restarts at half.
		m_viewSplitter.setDividerLocation( 0.5 );
	}
		
	/** Show the images top and bottom (vertically) */
	public void showImagesTopAndBottom()
	{
		//If the images are already top and bottom, nothing to do
		if ( m_viewSplitter.getOrientation() == JSplitPane.VERTICAL_SPLIT ) return;
			
		m_viewSplitter.setOrientation( JSplitPane.VERTICAL_SPLIT );
		m_viewSplitter.setDividerLocation( 0.5 );
	}
}
