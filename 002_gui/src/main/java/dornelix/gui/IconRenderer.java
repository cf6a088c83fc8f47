/*
 * Renders a single icon in a message table cell, choosing the image by the column's logical id in
 * MessageTableModel.shownColumns. Flag columns map a "1" string or a true Boolean to a fixed icon,
 * and anything else to no icon. The header column builds an icon file name from the row's
 * MessageRow state. The same label is reused for every cell, so each handled case sets the icon,
 * null included, to clear what the previous cell left.
 */
package dornelix.gui;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer to draw icons in a particular column cell
 */
class IconRenderer extends JLabel implements TableCellRenderer  {

	
	static final long serialVersionUID = 6244793159432844502L;

	public IconRenderer() {	}
    
    public Component getTableCellRendererComponent(JTable table, Object value, 
    								boolean isSelected, boolean hasFocus, int row, int column) {
    	try {
    		String val = null;
    		Boolean boolVal = null;
    		if (value instanceof String)
    			val = (String) value;
    		else if (value instanceof Boolean)
    			boolVal = (Boolean) value;
    		switch (MessageTableModel.shownColumns[column]) {
    			case MessageTableModel.COL_IMPORTANCE : {
    				// The value is expected as the string "1" when set; a non-String value leaves
    				// val null and ends in the catch block.
    				if (val.equals("1"))
    					setIcon(Context.getImageIcon("imptnt.gif"));
    				else
    					setIcon(null);
    				break;
    			}
    			case MessageTableModel.COL_HAS_ATT : {
    				if (val.equals("1"))
    					setIcon(Context.getImageIcon("att.gif"));
    				else
    					setIcon(null);
    				break;
    			}
    			// The name starts with "m" and gains suffixes: "multi" for multi rows; otherwise a
    			// state part plus "s" or "u" for seen, then "r" if answered; "d" for deleted is
    			// appended in either branch. E.g. headers-only, unseen and answered gives
    			// "mhdrhur.gif".
    			case MessageTableModel.COL_HDR : {
    				MessageRow mr = ((MessageTableModel) table.getModel()).getMessageRowAt(row);
					String iname = "m";
    				if (mr.hdr == MessageRow.HDR_MULTI)
    					iname += "multi";
    				else {
    					if (mr.hdr == MessageRow.HDR_COMPLETE && mr.sfSeen)
    						iname += "seen";
    					else if (mr.hdr == MessageRow.HDR_COMPLETE && !mr.sfSeen)
    						iname += "uns";
    					else if (mr.hdr == MessageRow.HDR_HDR) {
    						iname += "hdrh";
    						if (mr.sfSeen)
    							iname += "s";
    						else
    							iname += "u";
    					}
    					else if (mr.hdr == MessageRow.HDR_FORCED) {
    						iname += "hdrf";
    						if (mr.sfSeen)
    							iname += "s";
    						else
    							iname += "u";
    					}
    					if (mr.sfAnsw)
    						iname += "r";
    				}
    				if (mr.sfDel)
    					iname += "d";
    				ImageIcon ic = null;
    				// No icon is loaded when the name holds no state part: plain "m",
    				// answered-only "mr" or deleted-only "md".
    				if (!iname.equals("m") && !iname.equals("mr"))
	    				if (!iname.equals("md"))
	    					ic = Context.getImageIcon(iname+".gif");
	    			setIcon(ic);
					break;
    			}
    			case MessageTableModel.COL_SF_SEEN : {
    				if (boolVal.booleanValue())
    					setIcon(Context.getImageIcon("seen.gif"));
    				else
    					setIcon(null);
    				break;
    			}
    			case MessageTableModel.COL_SF_FLAGGED : {
    				if (boolVal.booleanValue())
    					setIcon(Context.getImageIcon("flagged.gif"));
    				else
    					setIcon(null);
    				break;
    			}
    		}  // switch (shownColumns[column])
    	}  // try
    	catch (Exception exc) {
    		exc.printStackTrace();
    	}
		// Returned even after an exception, so the cell shows whatever icon was last set on this
		// label.
		return this;
	} // getTableCellRendererComponent
	
		
} // IconRenderer
