/*
 * Radio button that starts disabled whatever its selected state, until code enables it.
 */
package com.pelvedor.tojsimage;

import javax.swing.JRadioButton;

class ImageRequiredRadio extends JRadioButton {
	/**
	 * Magic Number
	 */
	private static final long serialVersionUID = 0L;

	protected ImageRequiredRadio(String label, boolean fSelected) {
		super(label, fSelected);
		setEnabled(false);
	}
	
}
