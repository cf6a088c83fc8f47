package dornelix.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

/**
 * Read-only HTML view. Clicked links are opened in the external program configured for "htm".
 */
public class DefaultContentPane implements ContentPane {
    
    private JEditorPane jepContent = null;

    /**
     * This method initializes jepContent	
     * 	
     * @return javax.swing.JEditorPane	
     */    
    private JEditorPane getJepContent() {
        if (jepContent == null) {
            jepContent = new JEditorPane();
            jepContent.setContentType("text/html");
            jepContent.setFont(new java.awt.Font("Default", java.awt.Font.PLAIN, 14));
            jepContent.setEditable(false);
            jepContent.addHyperlinkListener(new javax.swing.event.HyperlinkListener() {
				public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent e) {
				    // Only clicks act on a link; hover enter and exit events are ignored.
				    if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				        Ocm ocm = new Ocm();
						try {
							// This is expected to be a command line with %1 where the URL goes;
							// every %1 is replaced.
							String program = Context.getProgram("htm");
							if(program == null) {
							    AlertDialog.showInfoDialog(Strings.getString("MessageFrame.noProgram"));
							    return;
							}
							// The URL is encoded first so spaces or quotes cannot split or end the
							// argument. "%" itself passes through unchanged, so existing escapes
							// stay as they are.
							ocm.run(program.replace("%1", encodeUrl(e.getURL().toString())), System.out, false);
						} catch (Exception exc) {
							exc.printStackTrace();
							AlertDialog.showErrorDialog(exc);
						}
				    }
				}
			});
            TextPopup.registerComponent(jepContent);
        }
        return jepContent;
    }
    
    /**
     * Percent-encodes whitespace, control, quoting and non-ASCII characters
     * so that the URL stays a single token on a command line.
     */
    private static String encodeUrl(String url) throws java.io.UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        byte[] bytes = url.getBytes("UTF-8");
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0..255, so "%02X" always yields two digits.
            // Example: "é" is C3 A9 in UTF-8 and becomes "%C3%A9".
            int c = bytes[i] & 0xff;
            if (c <= 0x20 || c >= 0x7f || "\"'`\\<>{}|^".indexOf(c) >= 0) {
                sb.append('%').append(String.format("%02X", Integer.valueOf(c)));
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }
    
    /** 
     * @return
     * @see dornelix.gui.ContentPane#getComponent()
     */
    public Component getComponent() {
        return getJepContent();
    }
    
    /**
     * @param contentType
     * @see dornelix.gui.ContentPane#setContentType(java.lang.String)
     */
    public void setContentType(String contentType) {
        // jepContent exists only after getComponent() has been called, and this and the other
        // accessors depend on that.
        jepContent.setContentType(contentType);
    }
    
    /**
     * @param text
     * @see dornelix.gui.ContentPane#setText(java.lang.String)
     */
    public void setText(String text) {
       jepContent.setText(text);
    }
    
    /**
     * @param pos
     * @see dornelix.gui.ContentPane#setCaretPosition(int)
     */
    public void setCaretPosition(int pos) {
        jepContent.setCaretPosition(pos);
    }
    
    /**
     * @return
     * @see dornelix.gui.ContentPane#getContentType()
     */
    public String getContentType() {
       return jepContent.getContentType();        
    }
    
    /**
     * @param size
     * @see dornelix.gui.ContentPane#setSize(java.awt.Dimension)
     */
    public void setSize(Dimension size) {
    }
    
    /**
     * @return
     * @see dornelix.gui.ContentPane#needAwt()
     */
    public boolean needAwt() {
        return false;
    }
    
    /**
     * @return
     * @see dornelix.gui.ContentPane#needSwing()
     */
    public boolean needSwing() {
        return true;
    }
}
