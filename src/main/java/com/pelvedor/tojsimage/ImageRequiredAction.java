/*
 * Abstract Swing action that is created disabled; its setEnabled and isEnabled only forward to
 * AbstractAction.
 */
package com.pelvedor.tojsimage;

import javax.swing.AbstractAction;

abstract class ImageRequiredAction
	extends AbstractAction {
	
	protected ImageRequiredAction(String name) {
		super(name);
		setEnabled(false);
	}
	
	public void setEnabled(boolean f) { super.setEnabled(f); }
	public boolean isEnabled() { return super.isEnabled(); }
}
