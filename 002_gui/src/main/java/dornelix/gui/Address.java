/*
 * Holds one address-book entry as public string fields that callers fill and read directly, plus
 * four int constants, numbered 0 to 3, for recipient roles.
 */
package dornelix.gui;

public class Address {
	
	public String id;
	public String fname;
	public String lname;
	public String mname;
	public String email;
	public String homeCountry;
	public String homeRegion;
	public String homeCity;
	public String homeIndex;
	public String homeStreet;
	public String homePhone;
	public String mobilePhone;
	
	public static final int ADDR_FROM = 0;
	public static final int ADDR_TO   = 1;
	public static final int ADDR_CC   = 2;
	public static final int ADDR_BCC  = 3;
}
