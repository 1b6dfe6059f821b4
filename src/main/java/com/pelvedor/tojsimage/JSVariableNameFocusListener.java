/*
 * Copies the variable-name field text into the pane's JSImage when the field loses focus, unless
 * the pane is ignoring events.
 */
package com.pelvedor.tojsimage;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class JSVariableNameFocusListener extends FocusAdapter {
	private final ConversionOptionsPane pane;

	JSVariableNameFocusListener(ConversionOptionsPane pane){
		this.pane = pane;
	}

	public void focusLost(FocusEvent fe) {
		if(pane.m_ignoreEvents) return;

		pane.getJSImage().setJSVariableName(pane.m_jsVariableName.getText());
	}
}
