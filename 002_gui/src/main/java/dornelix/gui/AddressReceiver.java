package dornelix.gui;

/**
 * Receives e-mail addresses from another window.
 */
public interface AddressReceiver {
	
	/**
	 * Add EMAIL address to the address list
	 * */
	public void addAddress(String emailAddress, int type);
	
	/**
	 * Allows sender (mail form) to know if data receiver alive and visible now
	 * */
	public boolean isVisible();

}
