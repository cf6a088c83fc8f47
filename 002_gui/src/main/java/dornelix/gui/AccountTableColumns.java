/*
 * Column indices of the account table, matched by AccountIconRenderer.
 */
package dornelix.gui;

class AccountTableColumns {

	static final int COL_ID = 0;
	static final int COL_NAME = 1;
	static final int COL_STATUS = 2;

}
