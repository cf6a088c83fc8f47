/*
 * Stand-in for the JDIC (JDesktop Integration Components) class org.jdesktop.jdic.browser.WebBrowser,
 * the embedded native browser, which no registry serves. It is a plain component that shows the
 * HTML it is given in a read-only Swing HTML view.
 */
package org.jdesktop.jdic.browser;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class WebBrowser extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private final JEditorPane view = new JEditorPane("text/html", "");

	public WebBrowser() {
		view.setEditable(false);
		setViewportView(view);
	}

	public void setContent(String html) {
		view.setText(html);
		view.setCaretPosition(0);
	}
}
