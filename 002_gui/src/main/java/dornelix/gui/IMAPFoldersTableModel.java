package dornelix.gui;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Model for IMAPFoldersTable
 */
public class IMAPFoldersTableModel extends AbstractTableModel {
	static final long serialVersionUID = 2211334L;
	
	public static final int COL_NAME = 0;
	public static final int COL_SUBSCRIBE = 1;
	// columns to show in this order  
	public static final int[] shownColumns = {COL_NAME,
											COL_SUBSCRIBE};
	Vector imapFolders = null;
	Vector data = null;
	private char separator = '.';
	Account acnt = null;
	Hashtable storedFolders = null;

	/**
	 * Builds rows by merging the server folder list with the folders stored for the account. The
	 * first server entry is removed from the caller's Vector itself. Stored folders matched by
	 * full name take the server's type and subscription. Unmatched server folders become new
	 * IFolder rows. Stored folders left over are added at the end.
	 */
	public IMAPFoldersTableModel(Account acnt, Vector imapFolders) throws Exception {
		super();
		this.acnt = acnt;
		this.imapFolders = imapFolders;
		if (this.imapFolders != null && this.imapFolders.size() > 0)
			this.imapFolders.remove(0);	// first folder is not shown
		// Used as a working set: each matched entry is removed, so after the loop only folders
		// absent on the server remain.
		storedFolders = Context.storage.getAllImapFolders(acnt.id, false);
		
		data = new Vector(this.imapFolders.size());
		for (Enumeration en=this.imapFolders.elements(); en.hasMoreElements();) {
			javax.mail.Folder fld = (javax.mail.Folder) en.nextElement();
			// The separator is taken from the last server folder, and stays '.' when the list is
			// empty. saveFolder relies on it to split parent names.
			separator = fld.getSeparator();
			IFolder iFld = (IFolder) storedFolders.get(fld.getFullName());
			if (iFld==null) { // folder yet not stored
				iFld = IFolder.create(fld);
			}
			else {
				iFld.setImapTypeTemp(fld.getType());
				iFld.subscrSrv = fld.isSubscribed() ? IFolder.SUBSCR_ON : IFolder.SUBSCR_OFF;
				// The temporary subscription starts equal to the server value, so edits in the
				// table change only the temporary value.
				iFld.setSubsrTemp(iFld.subscrSrv);
				storedFolders.remove(fld.getFullName());
			}
			data.add(iFld);
		}
		// add folders stored locally but absent on the server
		for (Enumeration en=storedFolders.elements(); en.hasMoreElements();) {
			IFolder iFld = (IFolder) en.nextElement();
			// Folders missing on the server are always shown unsubscribed.
			iFld.setSubsrTemp(IFolder.SUBSCR_OFF);
			data.add(iFld);
		}
	}  // IMAPFoldersTableModel	
	
	/**
	 * Used to initialize model but without parsing coming folders 
	 * and compare with stored.
	 * @param acnt
	 * @throws Exception
	 */
	public IMAPFoldersTableModel(Account acnt) throws Exception {
		super();
		this.acnt = acnt;
		Hashtable htFlds = Context.storage.getAllImapFolders(acnt.id, false);
		data = new Vector(htFlds.size() + 5);
		for (Enumeration en=htFlds.elements(); en.hasMoreElements();) {
			data.add(en.nextElement());
		}
	}  // IMAPFoldersTableModel	

	public int getColumnCount() {
		return shownColumns.length;
	}

	public int getRowCount() {
		return data.size();
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		IFolder iFld = (IFolder) data.get(rowIndex);
		// Only the subscribe column is written, and only for folders that hold messages. An update
		// event is fired in every case.
		switch (shownColumns[columnIndex]) {
			case COL_SUBSCRIBE : if (iFld.holdsMessages()) 
									iFld.setSubsrTemp(((Boolean) aValue).booleanValue()? IFolder.SUBSCR_ON : IFolder.SUBSCR_OFF);
							break;
		}
		fireTableRowsUpdated(rowIndex, rowIndex);
	}

	/**
	 * Get whole object on row specified
	 * @param rowIndex 
	 * @return IFolder at the specified index
	*/
	public IFolder getFolderAt(int rowIndex) {
		return (IFolder) data.get(rowIndex);
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		IFolder iFld = (IFolder) data.get(rowIndex);
		switch (shownColumns[columnIndex]) {
			case COL_NAME : return iFld.fullName;
			case COL_SUBSCRIBE : return new Boolean(iFld.getSubscrTemp()==IFolder.SUBSCR_ON);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnName(int)
	 */
	public String getColumnName(int column) {
		switch (shownColumns[column]) {
			case COL_NAME : return Strings.getString("IMAPFoldersFrame.nameCol");
			case COL_SUBSCRIBE : return Strings.getString("IMAPFoldersFrame.subscrCol");
		}
		return null;
	}

	 /* (non-Javadoc)
	 * @see javax.swing.table.TableModel#isCellEditable(int, int)
	 */
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		if (shownColumns[columnIndex] == COL_SUBSCRIBE)
			return true;
		return false;
	} // isCellEditable

	/**
	 * Sort data by specified column
	 */
	public void sortAllRowsBy(int colIndex, boolean ascending) {
		Collections.sort(data, new IFColumnSorter(colIndex, ascending));
		fireTableStructureChanged();
	}
	
	public void addRow(IFolder iFld) {
		insertRow(getRowCount(), iFld);
	}
	
	/**
	 * Insert row in the model.  The new row will be added at the specified position.  Values
	 * to the row after the row index are shifted down by the number of rows added.
	 */
	public void insertRow(int row, IFolder iFld) {
		data.insertElementAt(iFld, row);
		fireTableRowsInserted(row, row);
	}
	
	/**
	 * Remove a row from data model.
	 * @param row Table model row index to remove row at that index
	 */
	public void removeRow(int row) {
		data.removeElementAt(row);
		fireTableRowsDeleted(row, row);
	} // removeRow
	
	// set table column model
	public static void setColumnModel(JTable table) {
		TableColumnModel tcm = table.getColumnModel();
		for (int i = 0; i < tcm.getColumnCount(); i++) 
			setupColumn(tcm.getColumn(i), i);
	} // setColumnModel

	// column format depends on content type in it
	private static void setupColumn(TableColumn tableColumn, int column) {
		switch (shownColumns[column]) {
			case COL_NAME : {
				tableColumn.setHeaderRenderer(new IFHeaderRenderer());
				break;
			}
			case COL_SUBSCRIBE : {
				tableColumn.setHeaderRenderer(new IFHeaderRenderer());
				tableColumn.setCellRenderer(new IFCheckBoxRenderer());
				// The checkbox column is capped at 50 pixels.
				tableColumn.setMaxWidth(50);
				break;
			}
		}
	} // setupColumn
	
	public Class getColumnClass(int columnIndex) {
		switch (shownColumns[columnIndex]) {
			case COL_NAME : {
				return String.class;
			}
			case COL_SUBSCRIBE : {
				return Boolean.class;
			}
		}
		return String.class;
	} // getColumnClass
	
	/**
	 * Reloads the account and tries the server first when online. If the server call fails and the
	 * user chooses offline work, saving continues locally with dmStat 'N'; otherwise the exception
	 * is rethrown. With showUnsubscr, rows never stored (id null) are saved as well.
	 */
	public void saveSubscription(boolean showUnsubscr) throws Exception {
		boolean offline = true;
		this.acnt = Context.storage.getAccount(this.acnt.id);
		if (!Context.workOffline && this.acnt.isOnline()) {
			try {
				IMAPContext.saveSubscription(acnt, data);
				offline = false;
			}
			catch (Exception exc) {
				if (!Context.gonnaWorkOffline(exc, acnt))
					throw exc;
			}
		}
		// Reloaded so that saveFolder finds parents stored since the model was built.
		storedFolders = Context.storage.getAllImapFolders(acnt.id, false);
		for (Enumeration en=data.elements(); en.hasMoreElements();) {
			IFolder iFld = (IFolder) en.nextElement();
			if (showUnsubscr) {						// save new and changed folders
				if (iFld.getId()==null || iFld.isSubscrChanged() || iFld.isImapTypeChanged() ) {
					if (offline)
						iFld.dmStat = IFolder.DM_NOSYNC;
					this.saveFolder(iFld);
				}
			}
			else {									// save changed folders only
				if (iFld.isSubscrChanged() || iFld.isImapTypeChanged()) {
					if (offline)
						iFld.dmStat = IFolder.DM_NOSYNC;
					this.saveFolder(iFld);
				}
			}
		}
		if (offline) {	// the account has changes to apply when going online
			acnt.dmStat = Account.DM_NOSYNC;
			Context.storage.updateAccountState(acnt);
		}
	}  // saveSubscription
	
	// save_folder
	private IFolder saveFolder(IFolder iFld) throws Exception {
		// Unstored folders get a parent first, created recursively when missing. Example with '.':
		// "a.b.c" needs parent "a.b" (short name "b"), which needs "a". "a" has no separator, so
		// it attaches to the "__ROOT" folder, which is created if absent.
		if (iFld.getId()==null) {	// folder yet not stored
			// determine parent folder
			int idx = iFld.fullName.lastIndexOf(this.separator);
			if (idx == -1) {	// it is a top level folder
				// find predefined root folder
				IFolder root = Context.storage.getImapRootFolder(acnt.id);
				if (root==null) {
					root = new IFolder();
					root.setName(IFolder.ROOT);
					root.fullName = IFolder.ROOT;
					root.acntId = acnt.id;
					root = Context.storage.saveImapFolder(root);
				}
				iFld.setFldId(root.id);
			}
			else {
				String parentName = iFld.fullName.substring(0,idx);
				IFolder parentIFld = (IFolder) storedFolders.get(parentName);
				if (parentIFld==null) {
					String shortName = null;
					idx = parentName.lastIndexOf(this.separator);
					if (idx == -1)
						shortName = parentName;
					else
						shortName = parentName.substring(idx+1);
					parentIFld = new IFolder();
					parentIFld.setName(shortName);
					parentIFld.fullName = parentName;
					parentIFld.setSubsrTemp(IFolder.SUBSCR_OFF);
					parentIFld = this.saveFolder(parentIFld);		// now parent saved
				}
				iFld.setFldId(parentIFld.getId());
			}
			iFld.acntId = acnt.id;
		}
		iFld = Context.storage.saveImapFolder(iFld);
		// Cached so that sibling folders reuse the parent just saved.
		storedFolders.put(iFld.fullName, iFld);
		return iFld;
	}  // save_folder

	
} // IMAPFoldersTableModel
