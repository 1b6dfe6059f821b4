/*
 * On focus loss, parses the line-length field and stores the value in the JSImage. Text that is
 * not a number falls back to the length already stored.
 */
package com.pelvedor.tojsimage;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class LineLengthFocusListener extends FocusAdapter {
	private final ConversionOptionsPane pane;

	LineLengthFocusListener(ConversionOptionsPane pane){
		this.pane = pane;
	}

	public void focusLost(FocusEvent fe) {
		if(pane.m_ignoreEvents) return;
		
		int lineLength = -1;
		try {
			lineLength = Integer.parseInt(pane.m_ppLineLength.getText());
		} catch (NumberFormatException nfe) {
			lineLength = pane.getJSImage().getPrettyPrintLineLength();
		}
		
		// A value under 75, such as 60, puts the stored length back in the field with events
		// suppressed and leaves the JSImage unchanged.
		if(lineLength < 75) {
			lineLength = pane.getJSImage().getPrettyPrintLineLength();
			pane.m_ignoreEvents = true;
			pane.m_ppLineLength.setText(Integer.toString(lineLength));
			pane.m_ignoreEvents = false;
			return;
		}
		
		pane.getJSImage().setPrettyPrintLineLength(lineLength);
	}
}
