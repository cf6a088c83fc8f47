/*
 * Serves a Vector of MessageRow objects to a Swing JTable as a read-only message list. Each view
 * column index goes through the static shownColumns array to a logical COL_ constant, and
 * checkColumn may then swap the received date for the sent date before getValueAt and
 * getColumnName pick a field or caption. Column state is static and shared by every instance:
 * setShownColumns rebuilds shownColumns, colPos and showBothDates from a saved string, and
 * setColumnModel then applies widths and renderers, which needs initRenderers to have run first.
 * Row changes go to the caller's Vector in place and fire matching table events.
 */
package dornelix.gui;

import java.util.Collections;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import dornelix.core.common.ComUtils;

@SuppressWarnings("serial")
public class MessageTableModel extends AbstractTableModel {
	
	static final long serialVersionUID  = 2211334l;
	
	/**
	 * Shared renderers used by setupColumn for every table; they stay null until initRenderers is
	 * called.
	 */
	public static MsgsHeaderRenderer mhr = null;
	public static IconRenderer ir = null;

	public static void initRenderers() {
		Context.debugStr("mhr = new MsgsHeaderRenderer()");
		mhr = new MsgsHeaderRenderer(); 
		Context.debugStr("ir = new IconRenderer()");
		ir = new IconRenderer();
		Context.debugStr("After ir = new IconRenderer()");
	}

	/* Note: When editing the columns, change COL_xxx simultanously */
	public final static int COL_IMPORTANCE = 0;
	public final static int COL_HDR = 1;
	public final static int COL_HAS_ATT = 2;
	public final static int COL_ID = 3;
	public final static int COL_SENT_DATE = 4;
	public final static int COL_ADDR_FROM = 5;
	public final static int COL_ADDR_TO = 6;
	public final static int COL_SUBJECT = 7;
	public final static int COL_RECEIVED_DATE = 8;
	public final static int COL_MSG_SIZE = 9;
	public final static int COL_SF_SEEN = 10;
	public final static int COL_SF_FLAGGED = 11;
	
	/**
	 * Short captions indexed by the COL_ constants; they are the keys accepted by setShownColumns
	 * and looked up through colCapHt.
	 */
	public final static String columnCaps[] = {
		"IMP", "HDR", "ATT", "ID", "SENT", 
		"FROM", "TO", "SUBJ", "RECD", "SIZE", "SEEN", "DEL"
	};
	/**
	 * Inverse of shownColumns: colPos[COL_x] is the view position of that logical column, or -1
	 * when it is hidden. With the defaults, colPos[COL_RECEIVED_DATE] is 3 and colPos[COL_ID] is
	 * -1.
	 */
	public static final int colPos[] = new int[columnCaps.length];
	
	/**
	 * Display names indexed by the COL_ constants, in the same order as columnCaps.
	 */
	public static final String columnNames[] = {
		"!", 
		Strings.getString("MainFrame.seenField"), 
		Strings.getString("MainFrame.attField"), 
		Strings.getString("MainFrame.idField"), 
		Strings.getString("MainFrame.sentDate"),
		Strings.getString("MainFrame.fromField"), 
		Strings.getString("MainFrame.toField"),
		Strings.getString("MainFrame.subjectField"), 
		Strings.getString("MainFrame.receivedDate"), 
		Strings.getString("MainFrame.msgSize"),
		Strings.getString("MainFrame.sfSeen"),
		Strings.getString("MainFrame.sfFlagged"),
	};
	/**
	 * Ordering clauses per logical column: row 0 holds the descending form and row 1 the ascending
	 * form, each indexed by COL_ constant. The HDR entry orders by sf_seen first, then by hdr.
	 */
	public static final String sortv[][] 
	 = {   
	{ "importance desc", "sf_seen desc, hdr desc", "has_att desc", "id desc", "sent_date desc", "addr_from desc",
	  "addr_to desc", "subject desc", "received_date desc",
	  "msg_size desc", "sf_seen desc", "sf_flag desc" },
	{ "importance asc", "sf_seen asc, hdr asc", "has_att asc", "id asc", "sent_date asc", "addr_from asc",
	  "addr_to asc", "subject asc", "received_date asc",
	  "msg_size asc", "sf_seen asc", "sf_flag asc"} 
	};
	/**
	 * View order of the visible columns; element i is the COL_ constant shown at table column i.
	 */
	public static int shownColumns[] = {
			COL_IMPORTANCE, COL_HDR, COL_HAS_ATT, COL_RECEIVED_DATE,
			COL_ADDR_FROM, COL_ADDR_TO, COL_SUBJECT, COL_MSG_SIZE
	};
	public static final Hashtable colCapHt = new Hashtable(columnCaps.length);
	
	/**
	 * The caller's Vector, held by reference and changed in place by the row methods.
	 */
	Vector data = null;

	/**
	 * Class objects cached lazily by getColumnClass on first request.
	 */
	static Class booleanClass;
	static Class stringClass;

	/*
	 * Force usage of COL_SENT_DATE in getValueAt
	 */ 	
	static boolean forceSentDate = false;
	
	public static boolean showBothDates = false;
	
	static {
		// Caption-to-index map, so that "SUBJ" resolves to 7.
		for (int i=0; i<columnCaps.length; i++) {
			colCapHt.put(columnCaps[i], new Integer(i));
		}
		int countDates = 0;
		// Mark every column hidden before recording the positions of the shown ones.
		for (int i=0; i<colPos.length; i++)
			colPos[i] = -1;
		for (int i=0; i<shownColumns.length; i++) {
		    colPos[shownColumns[i]] = i;
			if (shownColumns[i] == COL_SENT_DATE || 
					shownColumns[i] == COL_RECEIVED_DATE)
				countDates ++;
		}

		if (countDates >= 2)
			showBothDates = true;
		showBothDates = false;
	}

	public int getColumnCount() {
		return shownColumns.length;
	}

	public int getRowCount() {
		return data.size();
	}
	/**
	 * Edits are ignored; together with isCellEditable returning false, the table cannot change the
	 * data.
	 */
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {}
	/**
	 * Replaces the row in place and notifies the table about that single row only.
	 */
	public void setMessageRowAt(MessageRow mr, int rowIndex) {
		data.set(rowIndex, mr);
		fireTableRowsUpdated(rowIndex, rowIndex);
	}
	public MessageRow getMessageRowAt(int rowIndex) {
		return (MessageRow)data.get(rowIndex);
	}
	public Class getColumnClass(int columnIndex) {
		// The class is chosen by the logical column, not the view index: the two sf_ flag columns
		// report Boolean, and every other column reports String.
		switch (shownColumns[columnIndex]) {
		case COL_SF_SEEN:
		case COL_SF_FLAGGED: {
			Class c = booleanClass;
			if (c == null) {
				try {
					c = Class.forName("java.lang.Boolean"); //$NON-NLS-1$
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				booleanClass = c;
			}
			return c;
		}
		default:
			Class c = stringClass;
			if (c == null) {
				try {
					c = Class.forName("java.lang.String"); //$NON-NLS-1$
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				stringClass = c;
			}
			return c;
		}
	}
	/**
	 * forceSentDate is static, so the most recently constructed model decides the date column for
	 * all instances.
	 */
	MessageTableModel(Vector data, boolean forceSentDate) {
		super();
		this.data = data;
		MessageTableModel.forceSentDate = forceSentDate;
	}
	/**
	 * Maps a logical column to the one actually displayed. When forceSentDate is set and
	 * showBothDates is false, COL_RECEIVED_DATE becomes COL_SENT_DATE. For example, with the
	 * default shownColumns, view column 3 then shows the sent date and its caption. Any other
	 * column is returned unchanged.
	 */
	public static int checkColumn(int column) { 
		if (forceSentDate && ! showBothDates && 
				column == COL_RECEIVED_DATE) {
			return COL_SENT_DATE;
		}
		return column;
	}
	public Object getValueAt(int rowIndex, int columnIndex) {
		MessageRow mr = (MessageRow)data.get(rowIndex);
		// checkColumn runs after the shownColumns lookup, so the date swap applies to cell values
		// exactly as it does to the header in getColumnName.
		final int col = checkColumn(shownColumns[columnIndex]);
		switch (col) {
		case COL_IMPORTANCE: return mr.importance;
		case COL_HDR: return String.valueOf(mr.hdr);
		case COL_HAS_ATT: return mr.hasAtt;
		case COL_ID: return mr.id;
		case COL_SENT_DATE: return mr.getSentDateRelative();
		case COL_ADDR_FROM: return mr.addrFrom;
		case COL_ADDR_TO: return mr.addrTo;
		case COL_SUBJECT: return mr.subject;
		case COL_RECEIVED_DATE:  return mr.getReceivedDateRelative();
		// Size is returned as text formatted by ComUtils.getSizeString rather than as a number.
		case COL_MSG_SIZE: return ComUtils.getSizeString(mr.msgSize);
		case COL_SF_SEEN: return mr.sfSeen;
		case COL_SF_FLAGGED: return mr.sfFlag;
		default:
			return null;
		}
	}
	public String getColumnName(int column) {
		final int col = checkColumn(shownColumns[column]);
		switch (col) {
		case COL_IMPORTANCE: return "!";
		case COL_HDR: return Strings.getString("MainFrame.seenField");
		case COL_HAS_ATT: return Strings.getString("MainFrame.attField");
		case COL_ID: return Strings.getString("MainFrame.idField");
		case COL_SENT_DATE: return Strings.getString("MainFrame.sentDate");
		case COL_ADDR_FROM: return Strings.getString("MainFrame.fromField");
		case COL_ADDR_TO: return Strings.getString("MainFrame.toField");
		case COL_SUBJECT: return Strings.getString("MainFrame.subjectField");
		case COL_RECEIVED_DATE:  return Strings.getString("MainFrame.receivedDate");
		case COL_MSG_SIZE: return Strings.getString("MainFrame.msgSize");
		case COL_SF_SEEN: return Strings.getString("MainFrame.sfSeen");
		case COL_SF_FLAGGED: return Strings.getString("MainFrame.sfFlagged");
		default:
			return null;
		}
	}
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}
	/**
	 * Sorts the whole Vector in place with ColumnSorter and then fires a structure change rather
	 * than a rows-updated event.
	 */
	public void sortAllRowsBy(int colIndex, boolean ascending) {
		Collections.sort(data, new ColumnSorter(colIndex, ascending));
		fireTableStructureChanged();
	}
	public void addRow(MessageRow mr) {
		insertRow(getRowCount(), mr);
		
	}
	/*
	 * Inserts before the first row that does not sort before mr
	 */
	public void addRowSorted(MessageRow mr, int colIndex, boolean ascending) {
		int result;
		ColumnSorter cs = new ColumnSorter(colIndex, ascending);
		// Linear scan that inserts mr before the first row i for which cs.compare(row i, mr) is
		// zero or positive, so mr goes ahead of any row it ties with. If no row qualifies,
		// including when the Vector is empty, mr is appended at the end.
		for (int i=0; i<data.size(); i++) {
			result = cs.compare(data.get(i), mr);
			if (result >= 0) {
				insertRow(i, mr);
				return;
			}
		} 
		insertRow(getRowCount(), mr);
	}
	/**
	 * Each row change updates the Vector first and then fires the matching event for that one
	 * index, which keeps the JTable in step with the data.
	 */
	public void insertRow(int row, MessageRow mr) {
		data.insertElementAt(mr, row);
		fireTableRowsInserted(row, row);
	}
	public void removeRow(int row) {
		data.removeElementAt(row);
		fireTableRowsDeleted(row, row);
	}
	/**
	 * Assumes the JTable's column model still lists its columns in shownColumns order, since
	 * setupColumn maps model index i through shownColumns.
	 */
	public static void setColumnModel(JTable table, MainFrame mf) {
		TableColumnModel tcm = table.getColumnModel();
		for (int i=0; i<tcm.getColumnCount(); i++) {
			Context.debugStr("Before getColumnCount( " + i);
			Context.debugStr("tcm.getColumn(i): " + tcm.getColumn(i).toString());
			setupColumn(tcm.getColumn(i), mf, i);
			Context.debugStr("After getColumnCount( " + i);
		}
	}
	/**
	 * Every visible column gets the shared header renderer. The importance, HDR, attachment and
	 * two sf_ flag columns also get the shared cell renderer and a width cap of 20. ID, the two
	 * date columns and size are capped at 40, 160 and 70, while the address and subject columns
	 * have no cap.
	 */
	private static void setupColumn(TableColumn tableColumn, MainFrame mf, int column) {
		Context.debugStr("MessageTableModel.setupColumn(column == " + column + 
				", name = " + columnCaps[shownColumns[column]]);
		switch (shownColumns[column]) {
		case COL_IMPORTANCE: // "!"
			tableColumn.setHeaderRenderer(mhr);
			tableColumn.setCellRenderer(ir);
			tableColumn.setMaxWidth(20);
			return;
		case COL_HDR: // Seen-field
			tableColumn.setHeaderRenderer(mhr);
			tableColumn.setCellRenderer(ir);
			tableColumn.setMaxWidth(20);
			return;
		case COL_HAS_ATT: // Attachment
			tableColumn.setHeaderRenderer(mhr);
			tableColumn.setCellRenderer(ir);
			tableColumn.setMaxWidth(20);
			return;
		case COL_ID:
			tableColumn.setHeaderRenderer(mhr);
			tableColumn.setMaxWidth(40);
			return;
		case COL_SENT_DATE:
			tableColumn.setHeaderRenderer(mhr);
			tableColumn.setMaxWidth(160);
			return;
		case COL_ADDR_FROM:
			tableColumn.setHeaderRenderer(mhr);
			return;
		case COL_ADDR_TO:
			tableColumn.setHeaderRenderer(mhr);
			return;
		case COL_SUBJECT:
			tableColumn.setHeaderRenderer(mhr);
			return;
		case COL_RECEIVED_DATE:
			tableColumn.setHeaderRenderer(mhr);
			tableColumn.setMaxWidth(160);
			return;
		case COL_MSG_SIZE:
			tableColumn.setHeaderRenderer(mhr);
			tableColumn.setMaxWidth(70);
			return;
		case COL_SF_SEEN:
		case COL_SF_FLAGGED: // DELETED
			tableColumn.setHeaderRenderer(mhr);
			tableColumn.setCellRenderer(ir);
			tableColumn.setMaxWidth(20);
			return;
		}
	}
	
	/*
	 * colWidths is a comma separated list of CAPTION=width pairs
	 */
	public static void setShownColumns(String colWidths) {
		// Null leaves the current layout untouched, and an empty string yields no tokens, which
		// keeps it as well.
		if (colWidths == null) return;
		Vector vShCol = new Vector(columnCaps.length);
		StringTokenizer st = new StringTokenizer(colWidths, ",");
		while (st.hasMoreTokens()) {
			// Only the caption before "=" is used; the width after it is not read here.
			String avp = st.nextToken();
			int idx = avp.indexOf("=");
			Object objCol = colCapHt.get(avp.substring(0, idx));
			vShCol.add(objCol);
		}
		// Example: "SUBJ=200,FROM=120" gives shownColumns {7, 5}, colPos[7]=0, colPos[5]=1 with
		// all other entries -1, and showBothDates false because no date column is listed.
		if (vShCol.size() > 0) {
			int countDates = 0;
			shownColumns = new int[vShCol.size()];
			for (int i=0; i<colPos.length; i++)
				colPos[i] = -1;
			for (int i=0; i<shownColumns.length; i++) {
				shownColumns[i] = ((Integer)vShCol.get(i)).intValue();
			    colPos[shownColumns[i]] = i;
				if (shownColumns[i] == COL_SENT_DATE || 
						shownColumns[i] == COL_RECEIVED_DATE)
					countDates ++;
			}

			// showBothDates becomes true when at least two date entries are listed, such as SENT
			// and RECD together, which turns off the date swap in checkColumn.
			showBothDates = countDates >= 2;
		}
	}
}
