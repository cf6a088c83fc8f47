/*
 * Plain holder for one signature record; its type codes are "0" for header and "1" for footer.
 */
package dornelix.gui;

public class Signature
{
	public String acntId = null;
	public String sigType = null;
	public String sigLocal = null;
	public String status = null;

	public static final String SIG_HEADER = "0";
	public static final String SIG_FOOTER = "1";
}
