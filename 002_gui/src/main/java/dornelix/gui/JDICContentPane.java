/*
 * Shows message content in a JDIC embedded browser behind the ContentPane interface. The browser
 * is created lazily by getComponent, which also resets the content type to text/html, so a type
 * set earlier is overwritten. setText and setSize use the field directly, so getComponent must run
 * first. Plain text is HTML-escaped and wrapped in pre tags so it displays as written.
 */
package dornelix.gui;

import java.awt.Component;
import java.awt.Dimension;

import org.jdesktop.jdic.browser.WebBrowser;

/**
 * JDIC web browser to show messages contents 
 */
public class JDICContentPane implements ContentPane {
	private String contentType = "text/plain";
	private WebBrowser webBrowser = null;

	/**
	 * This method initializes webBrowser	
	 * 	
	 * @return org.jdesktop.jdic.browser.WebBrowser	
	 */
	private WebBrowser getWebBrowser() {
		if(webBrowser == null) {
			webBrowser = new WebBrowser();
			this.contentType = "text/html";
		}
		return webBrowser;
	}
	
	public Component getComponent() {
		return getWebBrowser();
	} // getComponent
	
	public void setContentType(String contentType) {
		this.contentType = contentType;
	} // setContentType
	
	public void setText(String text) {
		// The comparison ignores case, so "TEXT/PLAIN" is escaped too; any other type goes to the
		// browser unchanged.
		if (this.contentType.equalsIgnoreCase("text/plain")) {
			StringBuffer sb = new StringBuffer("<pre>");
			appendEscaped(sb, text);
			sb.append("</pre>");
			this.webBrowser.setContent(sb.toString());
		}
		else
			this.webBrowser.setContent(text);
	} // setText
	
	// append text with HTML special characters encoded as entities
	private static void appendEscaped(StringBuffer sb, String text) {
		// A null text adds nothing, leaving an empty pre block.
		if (text == null)
			return;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Each of the five HTML-special characters becomes its entity, e.g. a<b becomes
			// a&lt;b.
			switch (c) {
				case '<' : sb.append("&lt;"); break;
				case '>' : sb.append("&gt;"); break;
				case '&' : sb.append("&amp;"); break;
				case '"' : sb.append("&quot;"); break;
				case '\'' : sb.append("&#39;"); break;
				default : sb.append(c);
			}
		}
	} // appendEscaped
	
	public void setCaretPosition(int pos) {
		// caret positioning is not supported by the browser component
	} // setCaretPosition
	
	public String getContentType() {
		return this.contentType;
	} // getContentType
	
	/**
	 * Each dimension loses the 15-pixel border only when the result stays positive; e.g. 400x10
	 * becomes 385x10.
	 */
	public void setSize(Dimension size) {
		int border = 15;
		int width = size.width;
		int height = size.height;
		if ((width - border) > 0)
			width -= border;
		if ((height - border) > 0)
			height -= border;
		webBrowser.setSize(width, height);
	} // setSize
	

	/**
	 * Reports AWT, not Swing, as the toolkit this pane needs.
	 */
	public boolean needAwt() {
		return true;
	}

	public boolean needSwing() {
		return false;
	} 


}
