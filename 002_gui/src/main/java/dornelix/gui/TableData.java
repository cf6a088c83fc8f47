/*
 * Pairs a table's row data with its header vector; both start null.
 */
package dornelix.gui;

import java.util.Vector;

public class TableData
{
	public Vector data = null;
	public Vector headers = null;

	public TableData()
	{
	}
}
