/*
 * Operations a message frame's menu bar must offer, such as enabling items, hiding buttons,
 * reporting whether it is AWT or Swing, and binding to the frame.
 */
package dornelix.gui;

/**
 * Menu that is associated with message frame 
 */
public interface IMfMenuBar {

	public void jmiTextHtml_setEnabled(boolean ok);
	public void miOpenReplied_setEnabled(boolean b);
	public void checkShowPics();
	public void jMenuNavigation_setEnabled(boolean b);
	public void hideButtons();
	public boolean isAwt();
	public boolean isSwing();
	public void bindToMessageFrame();
	    	    
}
