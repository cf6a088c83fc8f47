package dornelix.gui;

/**
 * Column indexes for the address table. Renderers use them as switch labels, so they must stay
 * compile-time constants.
 */
class AddressTableColumns {
	
	static final int COL_ID = 0;
	
	static final int COL_NAME = 1;
	
	static final int  COL_EMAIL = 2;
	
	/**
	 * Address may be personal or group (i.e. mail address or maile list)
	 * */
	static final int  COL_TYPE = 3;
}
