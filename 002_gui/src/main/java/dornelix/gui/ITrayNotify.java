package dornelix.gui;

/**
 * interface to provide tray notifications functionality 
 */
public interface ITrayNotify {
	public void initTray();
	public void unsetTrayNewMsg();
	/**
	 * Shows the new-message state for the given receiving result.
	 */
	public void setTrayNewMsg(ReceivingResult result);

}
