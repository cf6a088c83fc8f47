/*
 * Main window of a mail client: a folder tree on the left, a message table over an information or
 * preview pane on the right, a toolbar with buttons and quick search, a status bar and the menus,
 * each built lazily by its getter on first use. Selecting a tree node calls listMessages, which
 * queries Context.storage with the current sort, limit and search condition and replaces the table
 * model mtm. Message operations read the selected table rows. For IMAP folders they first try the
 * server through IMAPContext when the account is online and the program is not working offline,
 * then record the result in local storage and patch the affected rows in mtm in place. Delivery
 * code elsewhere drives the receive and send counters, the progress bar, the isReceiving guard and
 * the cancelDelivery flag through the public methods here. A Swing Timer triggers periodic
 * receiving from the default account.
 */
package dornelix.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.mail.Flags;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import dornelix.core.common.ComUtils;
import dornelix.core.mail.Header;
import dornelix.core.mail.MailUtils;
import dornelix.core.mail.MessageHeader;

/**
 * Клас головного вікна програми
 */
public class MainFrame extends JFrame implements MessageSelectionEvent,ParentList,RequestHandler {
	static final long serialVersionUID = 4854804733131819902L;
	private JTextPane folderInfoPane = null;
	private JScrollPane folderMessageInfoScroll = null;
	private JPanel jContentPane = null;
	private JPanel toolbarPanel = null;
	private JScrollPane jScrollPane1 = null;
	private JScrollPane jScrollPane2 = null;
	JTree jTreeFolders = null;
	/**
	 * Model behind the message table. listMessages replaces it wholesale, so a row index read from
	 * it stays valid only until the next listing or row removal.
	 */
	MessageTableModel mtm = null;
	protected JTable jTableMessages = null;
	private JButton jbReceiveDefault = null;
	private JButton jbOpenMessage = null;
	private JButton jbCompose = null;
	private JButton jbDeleteMessages = null;
	private JButton jbSend = null;
	private JComboBox jcbLimit = null;
	private JPanel statusBarPanel = null;
	private JProgressBar jpbStatus = null;
	/**
	 * Created only the first time a complete message is shown inline, so it can still be null
	 * while the info pane is showing.
	 */
	private MessageView messageView = null;

	//стовпець, за яким сортуються повідомлення
	private int orderByColumn = MessageTableModel.COL_ID;	
	private int orderByDirection = 0;	//0 - за зростанням, 1 - за зменшенням

	private static final int infoPaneHeight = 120;	//висота інформаційної панелі
	/**
	 * WHERE fragment built by the quick-search button. listMessages reads it once and resets it to
	 * null, so a later refresh lists the folder unfiltered.
	 */
	private String quickSearchStr = null;
	
	private SpecialTreeFolders sf = new SpecialTreeFolders();	//список "спеціальних папок"
	private JButton jbMoveMessages = null;
	
	/**
	 * The DIV_LOC values are only the initial divider positions of the messages split. A divider
	 * size of DIV_SIZE_NORMAL (0) hides the divider when messages are not shown inline.
	 */
	private final int DIV_LOC_INLINE = 100;
	private final int DIV_LOC_NORMAL = 310;
	private final int DIV_SIZE_INLINE = 10;
	private final int DIV_SIZE_NORMAL = 0;
	private JSplitPane TreeSplit = null;
	JSplitPane MessagesSplit = null;
	private JMenuBar jMainMenuBar = null;
	private JMenu jMenuFile = null;
	private JMenuItem jmiExit = null;
	private JMenu jMenuSettings = null;
	private JMenuItem jmiAccounts = null;
	private JMenu jMenuMessages = null;
	private JMenuItem jmiMsgOpen = null;
	private JMenuItem jmiMsgMove = null;
	private JMenuItem jmiMsgDelete = null;
	private JMenuItem jmiFolders = null;
	private JMenu jMenuService = null;
	private JMenuItem jmiAddresses = null;
	private JMenuItem jmiMime = null;
	private JPanel buttonsPanel = null;
	private JPanel managementPanel = null;
	private JLabel folderLabel = null;
	private JMenuItem jmiSettings = null;
	private Timer timer = null;
	private JMenu jMenuHelp = null;
	private JMenuItem jmiAbout = null;
	private JMenuItem jmiMsgSelAll = null;
	private JMenu jMenuFolders = null;
	private JMenuItem jmiFldCreate = null;
	private JMenuItem jmiFldMove = null;
	private JMenuItem jmiFldDelete = null;
	private JMenuItem jmiFldProps = null;
	private JMenuItem jmiRules = null;
	private JMenu jMenuDeliver = null;
	private JMenuItem jmiReceiveAll = null;
	private JMenuItem jmiSendAll = null;
	private JMenu jMenuReceive = null;
	private JMenuItem jmiReceive = null;
	/**
	 * Maps each item of the Receive submenu to its account id. It is rebuilt every time the
	 * submenu opens.
	 */
	private Hashtable ReceiveMenu = null;
	private JMenuItem jmiInfo = null;
	/**
	 * Guard for timer-driven receiving. setReceiving sets it only if it was clear, so two callers
	 * cannot both claim it.
	 */
	private boolean isReceiving = false;
	private JMenuItem jmiMsgInvertSel = null;
	private JMenuItem jmiSearchMessages = null;
	private JLabel jsSpacer1 = null;
	private JTextField jtfSearch = null;
	private JButton jbSearch = null;
	/**
	 * False until listMessages has applied the stored column widths once. After that the widths
	 * currently on screen are carried across each model swap.
	 */
	private boolean tableLayoutRestored = false;
	private JMenuItem jmiMsgRefresh = null;
	private JMenuItem jmiSignatures = null;
	private JMenuItem jmiMsgCodepage = null;
	private JMenuItem jmiMsgExport = null;
	private JLabel jlStatus = null;
	private JMenuItem jmiMsgShowPics = null;
	private JMenuItem jmiMsgDeleteNoTrash = null;
	private JMenuItem jmiSqlQuery = null;
	private JMenuItem jmiForward = null;
	
	private JMenuItem jmiImapSubscr = null;
	private JMenuItem jmiImapExpunge = null;
	
	private JMenu jmMsgToggle = null;
	private JMenuItem jmiMsgTglSeen = null;
	private JMenuItem jmiMsgTglFlag = null;
	private JMenuItem jmiMsgTglReceive = null;
	
	private JMenuItem jmiWorkOffline = null;
	private JMenuItem jmiCopyMsgs = null;
	private JMenuItem jmiColLayout = null;
	private JMenuItem jmiCancel = null;
	/**
	 * Set by the Cancel menu item or setCancelDelivery and read by delivery code through
	 * isDeliveryCanceled. resetCancelDelivery clears it and re-enables the menu item.
	 */
	private boolean cancelDelivery = false;
	private JLabel jlStatRec = null;
	private JLabel jlStatSend = null;
	private JLabel jlStatPercent = null;
	
	/**
	 * Number of running receive and send operations shown in the status bar. The inc and decr
	 * methods below change them.
	 */
	private int threadsRec = 0;
	private int threadsSend = 0;
	//дата, за яку показується загальна інфа в панелі стану програми
	private Date statBarOperDate = null;
	private JMenuItem jmiSaveAllAtt = null;
	private JPopupMenu jPopupMenuMessages = null;
	private JMenuItem jmiSetSeen = null;
	private JMenuItem jmiSetUnseen = null;
	private JMenuItem jmiSetReceive = null;
	private JMenuItem jmiUnsetReceive = null;
	private JMenuItem jmiSetFlag = null;
	private JMenuItem jmiUnsetFlag = null;

	/**
	 * Registers this frame in Context.mainFrame before any component is built. The default sort
	 * column is the received date if that column is shown, else the sent date, else the COL_ID set
	 * in the field initialiser.
	 */
	public MainFrame() {
		Context.mainFrame = this;
		if (MessageTableModel.colPos[MessageTableModel.COL_RECEIVED_DATE] != -1)
			orderByColumn = MessageTableModel.COL_RECEIVED_DATE;
		else if (MessageTableModel.colPos[MessageTableModel.COL_SENT_DATE] != -1)
			orderByColumn = MessageTableModel.COL_SENT_DATE;
		// colPos holds -1 for a column that is not shown, which is why it is checked before
		// choosing a date column as the sort key.
		initialize();
	}
	
	/**
	 * Called when a delivery starts, so the Cancel item can be used again after an earlier cancel
	 * disabled it.
	 */
	public void resetCancelDelivery() {
		cancelDelivery = false;
		jmiCancel.setEnabled(true);
	}
	
	/**
	 * Same effect as choosing the Cancel menu item: the flag goes up and the item is disabled
	 * until resetCancelDelivery.
	 */
	public void setCancelDelivery() {
		cancelDelivery = true;
		jmiCancel.setEnabled(false);
	}
	
	public boolean isDeliveryCanceled() {
		return cancelDelivery;
	}
	
	/**
	 * Поновити вікно, виходячи з налаштування показу листа у головному вікні
	 */
	public void updateShowMessageInline() {
		// The show-pictures item is re-enabled only by checkShowPics when an inline message view
		// has pictures.
		jmiMsgShowPics.setEnabled(false);
		if (Context.isShowMessageInline()) {
			// Inline mode gives the preview a third of the split height. For example, a 480-pixel
			// split puts the divider at 160, and the current selection is shown again right away.
			MessagesSplit.setDividerLocation(MessagesSplit.getSize().height/3);
			MessagesSplit.setDividerSize(DIV_SIZE_INLINE);
			showFolderMessageInfo();
		} else {
			// Non-inline mode keeps a fixed infoPaneHeight (120) strip for the info pane. A
			// 480-pixel split puts the divider at 360.
			MessagesSplit.setDividerLocation(MessagesSplit.getSize().height-infoPaneHeight);
			MessagesSplit.setDividerSize(DIV_SIZE_NORMAL);
			// An inline preview may have replaced the bottom component, so the info scroll pane is
			// put back only if it is not already there.
			if (!(MessagesSplit.getBottomComponent() instanceof JScrollPane)) {
				MessagesSplit.setBottomComponent(getFolderMessageInfoScroll());
			}
		}
	}
	
	/**
	 * Rebuilds the periodic-receive timer from the settings. It stops and drops the timer when
	 * periodic receiving is off, and otherwise replaces any running timer with one using the
	 * stored period.
	 */
	public void updateTimer() {
		try {
			//якщо requested, activate timer...
			boolean rp = ComUtils.parseBoolean(Context.getSettingsValue("receive_periodically"),false);
			// A missing or unparsable receive_periodically setting counts as false through the
			// default passed to parseBoolean.
			if (!rp) {
				if (timer == null) return;
				if (timer.isRunning()) timer.stop();
				timer = null;
				return;
			}
			
			// receive_period is in minutes. Multiplying by 60000 gives milliseconds, so a period
			// of 5 gives a 300000 ms timer.
			int period = Integer.parseInt(Context.getSettingsValue("receive_period"));
			if (timer != null && timer.isRunning()) timer.stop();
			// A new Timer is created rather than changing the delay of the old one. The old one is
			// stopped first so two timers never tick together.
			timer = new Timer(period*60000, new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					timer_actionPerformed(e);
				}
			});
			timer.start();
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	/**
	 * Used by the column header listener and the table model to show and apply the current sort.
	 */
	public int getOrderByColumn() { return orderByColumn; }
	public int getOrderByDirection() { return orderByDirection; }

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(906, 598);
		// The window icon is loaded from the classpath resource next to this class.
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/dornelix/gui/at.gif")));
		// Acts only when a resize arrives while TreeSplit is still null. After a short pause it
		// schedules a task that, once the window is showing and the scheduler is not shutting
		// down, sets the tree divider to 30 % and the messages divider for the current display
		// mode.
		this.addComponentListener(new java.awt.event.ComponentAdapter() {
			public void componentResized(java.awt.event.ComponentEvent e) {
				if (TreeSplit == null) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException exc) {}
					// The task runs through the shared scheduler, so the divider changes happen
					// after the content pane has been built.
					Context.sharedScheduler.scheduleTask(new AppTask() {
						public void doTask() {
							if (!MainFrame.this.isShowing()) return;
							if (isInterrupted() || isShuttingDown()) return;
							TreeSplit.setDividerLocation(0.3d);
							if (Context.isShowMessageInline()) {
								MessagesSplit.setDividerLocation(0.3d);
							} else {
								MessagesSplit.setDividerLocation(MessagesSplit.getSize().height-infoPaneHeight);
							}
						}
					});
					
				}
			}
		});
		// After the window is restored from the taskbar, a scheduled task repaints the folder tree
		// so its counters are current. The delay is half the default scheduler delay, and failures
		// are only printed.
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowDeiconified(java.awt.event.WindowEvent e) {
				if (Context.sharedScheduler != null) {
					//refresh folder counters after the window is restored
					Context.sharedScheduler.scheduleTask(new AppTask() {
						public void doTask() {
							try {
								MainFrame.this.updateFldNewMsgInfo();
							} catch (Exception exc) {
								exc.printStackTrace();
							}
						}
					},TaskScheduler.DEFAULT_CALL_DELAY/2);
				}
			}
		});
		
		// Closing the window ends the program through Swing. Column widths are saved only by
		// callExit, which the File menu reaches.
		this.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		this.setJMenuBar(getJMainMenuBar());
		this.setContentPane(getJContentPane());
		this.setTitle(Strings.getString("MainFrame.title"));
		// The File menu font is shared through Context, so other windows can use the same menu
		// font.
		Context.setMenuFont(jMenuFile.getFont());
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Layout: toolbar at the top, status bar at the bottom, and the tree and message splits
		// filling the centre.
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getToolbarPanel(), java.awt.BorderLayout.NORTH);
			jContentPane.add(getStatusBarPanel(), java.awt.BorderLayout.SOUTH);
			jContentPane.add(getTreeSplit(), java.awt.BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes toolbarPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getToolbarPanel() {
		if (toolbarPanel == null) {
			toolbarPanel = new JPanel();
			// Stacks the button row above the grey management row vertically.
			toolbarPanel.setLayout(new BoxLayout(toolbarPanel, BoxLayout.Y_AXIS));
			toolbarPanel.add(getButtonsPanel(), null);
			toolbarPanel.add(getManagementPanel(), null);
		}
		return toolbarPanel;
	}

	/**
	 * This method initializes jScrollPane1	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane1() {
		if (jScrollPane1 == null) {
			jScrollPane1 = new JScrollPane();
			jScrollPane1.setViewportView(getJTableMessages());
		}
		return jScrollPane1;
	}

	/**
	 * This method initializes jScrollPane2	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane2() {
		if (jScrollPane2 == null) {
			jScrollPane2 = new JScrollPane();
			// The small preferred size lets the split pane, not the tree, decide the width of the
			// left side.
			jScrollPane2.setPreferredSize(new java.awt.Dimension(100,2));
			jScrollPane2.setViewportView(getJTreeFolders());
		}
		return jScrollPane2;
	}

	/**
	 * This method initializes jTreeFolders	
	 * 	
	 * @return javax.swing.JTree	
	 */
	private JTree getJTreeFolders() {
		if (jTreeFolders == null) {
			// The tree model comes from FoldersTreeFrame and fills sf with the special folder
			// nodes, such as the inbox node and the common search node that this class selects
			// later.
			jTreeFolders = new JTree(FoldersTreeFrame.getRootTreeNode(sf));
			// The root is hidden and rows 0 and 1 are expanded, so the top-level folders are
			// visible at start.
			jTreeFolders.setRootVisible(false);
			jTreeFolders.setRowHeight(16);
			jTreeFolders.setCellRenderer(new MyCellRenderer());
			jTreeFolders.addMouseListener(new java.awt.event.MouseAdapter() {
				public void mousePressed(java.awt.event.MouseEvent e) {
					showPopupMenuFolder(e);
					// Any press first checks for a popup. Only a double click on a Folder node
					// then opens the folder properties form.
					if (e.getClickCount() != 2) return;	//double click only
					if (getCurrentTreeObject() instanceof Folder)
							jmiFldProps_actionPerformed(null);
				}

				public void mouseReleased(java.awt.event.MouseEvent e) {
					showPopupMenuFolder(e);
				}

				private void showPopupMenuFolder(java.awt.event.MouseEvent e) {
					// Whether a press or a release is the popup trigger depends on the platform,
					// so both handlers call this method and it acts only on the trigger event.
					if (!e.isPopupTrigger()) return;
					TreePath path = jTreeFolders.getPathForLocation(e.getX(), e.getY());
					if (path == null) return;
					jTreeFolders.setSelectionPath(path);
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
					// Only nodes whose user object can build its own popup get a menu. The node is
					// selected first so that menu actions apply to it.
					if (!(node.getUserObject() instanceof PopupFactory)) return;
					try {
						((PopupFactory)node.getUserObject()).getPopupMenu(jTreeFolders, node).show(e.getComponent(), e.getX(), e.getY());
					} catch (Exception exc) {
						exc.printStackTrace();
						AlertDialog.showErrorDialog(exc);
					}
				}
			}); 
			// Every selection change, whether made by the user or programmatically (for example by
			// selectInboxFolder or searchMessages), re-lists the messages.
			jTreeFolders.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
				public void valueChanged(javax.swing.event.TreeSelectionEvent e) {
					jTreeFolders_folderSelected();
				}
			});
			FoldersTreeFrame.expandTreeNode(jTreeFolders,0);
			FoldersTreeFrame.expandTreeNode(jTreeFolders,1);
		}
		return jTreeFolders;
	}
	
	public void updateTree() {
		// A throwaway JTree is built only to get a fresh model from the folder data. The existing
		// tree keeps its listeners and renderer and just swaps models.
		JTree jTree = new JTree(FoldersTreeFrame.getRootTreeNode(sf));
		jTreeFolders.removeAll();
		jTreeFolders.setModel(jTree.getModel());
		FoldersTreeFrame.expandTreeNode(jTreeFolders,0);
		FoldersTreeFrame.expandTreeNode(jTreeFolders,1);
	}

	/**
	 * This method initializes jTableMessages	
	 * 	
	 * @return javax.swing.JTable	
	 */
	private JTable getJTableMessages() {
		if (jTableMessages == null) {
			jTableMessages = new JTable() {
				// Cells are read-only, so a double click opens the message instead of starting an
				// edit.
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
			
			jTableMessages.addMouseListener(new java.awt.event.MouseAdapter() {

				public void mousePressed(java.awt.event.MouseEvent e) {
					showPopupMenuMessages(e);
				}
				
				public void mouseReleased(java.awt.event.MouseEvent e) {
					showPopupMenuMessages(e);
				}

				public void mouseClicked(java.awt.event.MouseEvent e) {
					if (e.getButton() == java.awt.event.MouseEvent.BUTTON1 && e.getClickCount() == 2) {
						callOpenMessage(null);	//double click only
					}
				}

				private void showPopupMenuMessages(java.awt.event.MouseEvent e) {
					// The row under the pointer becomes the only selection before the popup
					// appears, so the flag actions apply to the clicked message. Clicks outside
					// any row show no popup.
					if (!e.isPopupTrigger()) return;
					
					int row = jTableMessages.rowAtPoint(new java.awt.Point(e.getX(),e.getY()));
					if (row < 0) return;
					jTableMessages.setRowSelectionInterval(row,row);
					getJPopupMenuMessages().show(e.getComponent(), e.getX(), e.getY());
				}
			}); 
			// Header clicks go to ColumnHeaderListener, which receives this frame and presumably
			// calls setOrderBy.
			jTableMessages.getTableHeader().addMouseListener(new ColumnHeaderListener(this));
			// Selection changes are forwarded to MessageListSelectionEvent, which refreshes the
			// info or preview pane and the status bar.
			MessageSelectionListener listener = new MessageSelectionListener(jTableMessages,this);
			jTableMessages.getSelectionModel().addListSelectionListener(listener);
			// A grid in the background colour makes the grid lines invisible.
			jTableMessages.setGridColor(jTableMessages.getBackground());
		}
		return jTableMessages;
	}

	/**
	 * This method initializes jbReceiveDefault	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbReceiveDefault() {
		if (jbReceiveDefault == null) {
			jbReceiveDefault = new JButton();
			jbReceiveDefault.setText(Strings.getString("MainFrame.receive"));
			jbReceiveDefault.setIcon(Context.getImageIcon("recieve.gif"));
			jbReceiveDefault.addActionListener(new java.awt.event.ActionListener() {
				
				public void actionPerformed(java.awt.event.ActionEvent e) {
					receiveDefault();
				}
			});
		}
		return jbReceiveDefault;
	}

	/**
	 * Clicking the current sort column flips the direction through 1-orderByDirection (0 becomes
	 * 1, 1 becomes 0). Clicking another column sorts by it ascending. Both values are normalised
	 * by checkColumn first, so the comparison uses valid column ids.
	 */
	protected void setOrderBy(int col) {
		
		col = MessageTableModel.checkColumn(col);
		orderByColumn = MessageTableModel.checkColumn(orderByColumn);
		
		if (col == orderByColumn)
			orderByDirection = 1-orderByDirection;
		else {
			orderByColumn = col;
			orderByDirection = 0;
		}
		// Search results are re-sorted in memory instead of re-running the search query. Because
		// the column model is rebuilt, the widths are captured first and applied again afterwards.
		if (getCurrentSearchFolder() != null) {	//search pseudo folder
			try {
				String widths = null;
				// Same width logic as listMessages: the stored widths are used on the first pass,
				// and the on-screen widths on every later pass.
				if (tableLayoutRestored)
					widths = getColumnsLayout();	//save current table layout
				else {
					tableLayoutRestored = true;
					widths = Context.storage.getSettingsValue("table.messages.widths");
				}
				mtm.sortAllRowsBy(orderByColumn,(orderByDirection == 1));
				MessageTableModel.setColumnModel(jTableMessages,this);
				applyColumnsLayout(widths);
			} catch (Exception exc) {
				exc.printStackTrace();
				AlertDialog.showErrorDialog(exc);
			}
		}
		else
			listMessages();
	}

	/**
	 * This method initializes jbOpenMessage	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbOpenMessage() {
		if (jbOpenMessage == null) {
			jbOpenMessage = new JButton();
			jbOpenMessage.setText(Strings.getString("MainFrame.openButton"));
			jbOpenMessage.setIcon(Context.getImageIcon("open.gif"));
			jbOpenMessage.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					callOpenMessage(null);
				}
			});
		}
		return jbOpenMessage;
	}

	/**
	 * This method initializes jbCompose	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbCompose() {
		if (jbCompose == null) {
			jbCompose = new JButton();
			jbCompose.setText(Strings.getString("MainFrame.composeButton"));
			jbCompose.setIcon(Context.getImageIcon("compose.gif"));
			jbCompose.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					callCompose();
				}
			});
		}
		return jbCompose;
	}

	/**
	 * This method initializes jbDeleteMessages	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbDeleteMessages() {
		if (jbDeleteMessages == null) {
			jbDeleteMessages = new JButton();
			jbDeleteMessages.setText(Strings.getString("MainFrame.deleteButton"));
			jbDeleteMessages.setIcon(Context.getImageIcon("delete.gif"));
			jbDeleteMessages.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					deleteMessages(false,MessageRow.MESSAGES_FLAGS_TOGGLE);
				}
			});
		}
		return jbDeleteMessages;
	}

	/**
	 * This method initializes jbSend	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbSend() {
		if (jbSend == null) {
			jbSend = new JButton();
			jbSend.setText(Strings.getString("MainFrame.send"));
			jbSend.setIcon(Context.getImageIcon("send.gif"));
			jbSend.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					MailContext.sendFromOutbox();
				}
			});
		}
		return jbSend;
	}

	/**
	 * The check icon shows that offline mode is on. No icon means online.
	 */
	public synchronized void refreshWorkOffline() {
		jmiWorkOffline.setIcon(Context.workOffline ?
				Context.getImageIcon("check.png") : null);
	}

	/**
	 * This method initializes jcbLimit	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getJcbLimit() {
		if (jcbLimit == null) {
			// The last entry stands for no limit. listMessages recognises it by index, not by
			// text, so its translated label does not matter.
			String[] counts = { "50", "100", Strings.getString("MainFrame.limitAll") };
			jcbLimit = new JComboBox<>(counts);
			jcbLimit.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					jcbLimit_actionPerformed(e);
				}
			});
		}
		return jcbLimit;
	}

	/**
	 * This method initializes statusBarPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getStatusBarPanel() {
		if (statusBarPanel == null) {
			// Left to right: receive counter, send counter, progress bar, percent label, status
			// text. The counters start at 0 with the idle icons.
			jlStatPercent = new JLabel();
			jlStatPercent.setText("0:%");
			jlStatSend = new JLabel();
			jlStatSend.setText(":0");
			jlStatSend.setIcon(Context.getImageIcon("sendgr.gif"));
			jlStatRec = new JLabel();
			jlStatRec.setText(":0");
			jlStatRec.setIcon(Context.getImageIcon("recgr.gif"));
			FlowLayout flowLayout1 = new FlowLayout();
			flowLayout1.setAlignment(FlowLayout.LEFT);
			jlStatus = new JLabel();
			jlStatus.setText("");
			jlStatus.setPreferredSize(new java.awt.Dimension(550,16));
			statusBarPanel = new JPanel();
			statusBarPanel.setLayout(flowLayout1);
			statusBarPanel.add(jlStatRec, null);
			statusBarPanel.add(jlStatSend, null);
			statusBarPanel.add(getJpbStatus(), null);
			statusBarPanel.add(jlStatPercent, null);
			statusBarPanel.add(jlStatus, null);
		}
		return statusBarPanel;
	}

	/**
	 * This method initializes jpbStatus	
	 * 	
	 * @return javax.swing.JProgressBar	
	 */
	private JProgressBar getJpbStatus() {
		if (jpbStatus == null) {
			jpbStatus = new JProgressBar();
			jpbStatus.setStringPainted(true);
			jpbStatus.setString("");
		}
		return jpbStatus;
	}
	
	/**
	 * Fired by the periodic timer. It receives from the default account and then sends the outbox,
	 * and it does nothing while another receive holds the isReceiving guard.
	 */
	void timer_actionPerformed(java.awt.event.ActionEvent e) {
		if (isReceiving()) return;
		
		Account acnt = null;
		
		try {
			acnt = Context.storage.getDefaultAccount();
		} catch (Exception exc)	{
			// The guard is held while the error dialog is open, so timer ticks during the dialog
			// return at once instead of stacking more attempts.
			setReceiving();
			AlertDialog.showErrorDialog(exc);
			unsetReceiving();
			return;
		}
		if (acnt == null)	{
			// The same guard covers the no-account prompt and the accounts window it may open.
			setReceiving();
			if (AlertDialog.showConfirmDialog(Strings.getString("MainFrame.noAccount"),AlertDialog.OK_CANCEL_OPTION) == AlertDialog.OK_OPTION)
				showAccounts();
			unsetReceiving();
			return;
		}

		// Receiving and sending are handed to MailContext. This method does not wait for them.
		MailContext.callReceive(acnt,null,false);
		MailContext.sendFromOutbox(true);

	}
	
	/**
	 * Atomic test-and-set under the frame's lock. It returns true only for the caller that moved
	 * the flag from false to true.
	 */
	public synchronized boolean setReceiving() {
		if (isReceiving) return false;
		return isReceiving = true;
	}
	
	public synchronized void unsetReceiving() { isReceiving = false; }
	public synchronized boolean isReceiving() { return isReceiving; }

	/**
	 * The percent label uses the current value against the new maximum. For example, value 30 with
	 * max 120 shows "25:%". The long cast keeps value*100 from overflowing int.
	 */
	public void setProgressMax(int max) {
		jpbStatus.setMaximum(max);
		int value = jpbStatus.getValue();
		jlStatPercent.setText((int)((long)value*100/max)+":%");
	}
	
	public int getProgressMax() {
		return jpbStatus.getMaximum();
	}

	/**
	 * For example, value 3000000 with max 12000000 computes 300000000/12000000 = 25, shown as
	 * "25:%". In int, 3000000*100 would overflow.
	 */
	public void setProgressVal(int value) {
		jpbStatus.setValue(value);
		int max = jpbStatus.getMaximum();
		jlStatPercent.setText(String.valueOf((int)((long)value*100/max))+":%");
	}
	
	/**
	 * Оновити текст у рядку стану
	 * @param setDate (bool) - чи обновляти дату
	 */
	public void refreshStatusBarText(boolean setDate) {
		// Passing false keeps the date of the last operation and only recomputes the selection
		// totals.
		if (setDate) statBarOperDate = new Date();
		String date = MessageRow.getRelativeDate(statBarOperDate);

		int[] rows = jTableMessages.getSelectedRows();
		long totSize = 0;
		for (int i=0; i<rows.length; i++) {
			int msgSize = mtm.getMessageRowAt(rows[i]).msgSize;
			// A negative msgSize counts as 0, so an unknown size never lowers the total.
			if (msgSize<0) msgSize = 0;
			totSize += msgSize;
		}
		// The localised template has placeholders $date, $count and $size, each replaced once. For
		// example, two selected rows of 1000 and 2000 bytes give count 2 and the size string for
		// 3000.
		jlStatus.setText(Strings.getString("statBarStr").replaceFirst("\\$date",date).replaceFirst("\\$count",String.valueOf(rows.length)).replaceFirst("\\$size",ComUtils.getSizeString(totSize)));
	}
	
	/**
	 * Acts only when the row's folder is the one on display. It removes at most one matching row
	 * and scans from the bottom.
	 */
	public void removeRowFromTable(MessageRow mr) {
		try {
			String curFldId = getCurrentFolderId();
			if (curFldId == null || !curFldId.equals(mr.folderId)) return;
			
			// The scan compares message ids, because row positions may have shifted since the row
			// was read.
			for (int row=jTableMessages.getRowCount()-1; row>=0; row--) {
				String id = mtm.getMessageRowAt(row).id;
				if (id.equals(mr.id)) {
					mtm.removeRow(row);
					break;
				}
			}
		} catch (Exception exc) { exc.printStackTrace(); }
	}
	
	public void updateRowInTable(MessageRow mr) {
		try {
			String curFldId = getCurrentFolderId();
			if (curFldId == null || !curFldId.equals(mr.folderId)) return;
			
			for (int row=jTableMessages.getRowCount()-1; row>=0; row--) {
				String id = mtm.getMessageRowAt(row).id;
				if (id.equals(mr.id)) {
					mtm.setMessageRowAt(mr,row);
					break;
				}
			}
		} catch (Exception exc) { exc.printStackTrace(); }
	}
	
	/**
	 * Adds a stored message to the table in sort position if it belongs to the folder on display.
	 * A null folderId skips the early check and relies on the stored row's own folder.
	 */
	public void addRowToTableIfNeeded(String id, String folderId) throws Exception {
		String curFldId = getCurrentFolderId();
		if (curFldId == null) return;
		
		if (folderId != null && !curFldId.equals(folderId)) return;
		
		MessageRow mr = Context.storage.getMessageRow(id);
		// The stored row's folder is checked again, so a message already moved elsewhere is not
		// added.
		if (!curFldId.equals(mr.folderId)) return;
		
		// Compares the selection size before and after the sorted insert. If it grew, the row at
		// the first previously selected index is deselected.
		int[] rows = jTableMessages.getSelectedRows();
		int oldPos = -1;
		if (rows.length>0) oldPos = rows[0];
		mtm.addRowSorted(mr,orderByColumn,(orderByDirection == 1));
		
		//unselect the new, (high-lightened+selected) message...
		int delta = jTableMessages.getSelectedRowCount() - rows.length;
		if (delta > 0)
			jTableMessages.removeRowSelectionInterval(oldPos,oldPos);
	}
	
	/**
	 * Selects the inbox node only if it is not already selected, which avoids the full re-list
	 * that any selection change triggers.
	 */
	public void selectInboxFolder() {
		if (sf.inboxTreeNode == null) return;
		TreePath treePath = new TreePath(sf.inboxTreeNode.getPath());
		Context.debugStr("jTreeFolders.getSelectionPath()...");
		TreePath selectionPath = jTreeFolders.getSelectionPath();
		
		// TreePath.equals compares the whole node path, so a selection of some other folder counts
		// as different.
		if (selectionPath == null || !selectionPath.equals(treePath)) {

			Context.debugStr("jTreeFolders.setSelectionPath(treePath)...");
			jTreeFolders.setSelectionPath(treePath);
			
			Context.debugStr("jTreeFolders.scrollPathToVisible(treePath)...");
			jTreeFolders.scrollPathToVisible(treePath);
		}
	}
	
	/**
	 * Applies a width string of comma-separated caption=width pairs, as produced by
	 * getColumnsLayout. For example, "X=120,Y=300" sets the shown column captioned X to 120 and Y
	 * to 300.
	 */
	private void applyColumnsLayout(String widths) {
		if (widths == null) return;
		
		StringTokenizer st = new StringTokenizer(widths,",");
		TableColumnModel tcm = jTableMessages.getColumnModel();
		// The loop stops at the number of view columns, so extra pairs in the string are ignored.
		for (int i=0; st.hasMoreTokens() && i<tcm.getColumnCount(); i++) {
			String avp = st.nextToken();
			int idx = avp.indexOf("=");
			// The caption is looked up in colCapHt to get the column id, and colPos maps that id
			// to the view index, or -1 when the column is hidden.
			int col = ((Integer)MessageTableModel.colCapHt.get(avp.substring(0,idx))).intValue();
			int val = Integer.parseInt(avp.substring(idx+1,avp.length())); 
			if (MessageTableModel.colPos[col] != -1)
				tcm.getColumn(MessageTableModel.colPos[col]).setPreferredWidth(val);
			else if (col == MessageTableModel.COL_RECEIVED_DATE) {
				if (MessageTableModel.colPos[MessageTableModel.COL_SENT_DATE] != -1)
					tcm.getColumn(MessageTableModel.colPos[MessageTableModel.COL_SENT_DATE]).setPreferredWidth(val);
			} else if (col == MessageTableModel.COL_SENT_DATE) {
				if (MessageTableModel.colPos[MessageTableModel.COL_RECEIVED_DATE] != -1)
					tcm.getColumn(MessageTableModel.colPos[MessageTableModel.COL_RECEIVED_DATE]).setPreferredWidth(val);
			}
		}
	}
	
	/**
	 * Serialises the current view widths in view order. Each view index is mapped through
	 * shownColumns to its column id and then to its caption, so the string can be read back by
	 * applyColumnsLayout.
	 */
	private String getColumnsLayout() {
		TableColumnModel tcm = jTableMessages.getColumnModel();
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<tcm.getColumnCount(); i++) {
			if (i != 0) sb.append(",");
			sb.append(MessageTableModel.columnCaps[MessageTableModel.shownColumns[i]]).append("=").append(tcm.getColumn(i).getWidth());
		}
		return sb.toString();
	}
	
	/**
	 * Stores the new layout, updates the shown columns and re-lists. Clearing tableLayoutRestored
	 * makes listMessages read the stored string instead of the old on-screen widths.
	 */
	public void setShownColumns(String width) throws Exception {
		Context.storage.setSettingsValue("table.messages.widths",width);
		MessageTableModel.setShownColumns(width);
		tableLayoutRestored = false;	//will be updated when listMessages()
		listMessages();
	}
	
	/**
	 * Shutdown order: widths are saved while storage is still open, storage is closed, then the
	 * "msg" cache is cleared. Each step's failure is only printed, so the later steps and the exit
	 * still run.
	 */
	void callExit() {
		if (Context.storage != null) {
			try {
				Context.storage.setSettingsValue("table.messages.widths",getColumnsLayout());
			} catch (Exception exc) { exc.printStackTrace(); }
			try {
				Context.storage.close();
			} catch (Exception exc) { exc.printStackTrace(); }
		}
		
		try {
			Context.clearCache("msg");
		} catch (Exception exc) { exc.printStackTrace(); }
		System.exit(0);
	}
	
	/**
	 * Sent and outbox are the folders whose table shows the sent date instead of the received
	 * date.
	 */
	private boolean isOutFolder() {
		String fldId = getCurrentFolderId();
		if (fldId == null) return false;
		
		if (fldId.equals(Context.getSentFolder()) || fldId.equals(Context.getOutboxFolder()))
			return true;
		return false;
	}
	
	/**
	 * Returns null for no selection, a non-Folder node or a local folder. Otherwise it returns the
	 * stored IMAP folder record for the selected id.
	 */
	protected IFolder getCurrentImapFolder() throws Exception {
		String folderId = getCurrentFolderId();
		if (folderId == null) return null;
		
		Folder folder = Context.storage.getFolder(folderId);

		if (!folder.isImap()) return null;
		return Context.storage.getImapFolder(folderId);
	}
	
	/**
	 * Видалити з таблиці листи поточної IMAP-папки, яких немає серед переданих uid'ів
	 * @param htuids (Hashtable) - хеш значень uid'ів
	 * @param iFolder (IFolder) - IMAP-папка
	 * @throws Exception - в разі помилки операції
	 */
	public synchronized void deleteLostImapMessages(Hashtable htuids, IFolder iFolder) throws Exception {
		// Drops table rows of the displayed IMAP folder that the server no longer has. A row goes
		// if its uidValidity differs from the folder's value, or if its UID is not a key in
		// htuids.
		String folderId = getCurrentFolderId();
		if (folderId == null || !folderId.equals(iFolder.getId())) return;
		
		for (int i=mtm.getRowCount()-1; i>=0; i--) {
			MessageRow mr = mtm.getMessageRowAt(i);
			// A changed UIDVALIDITY removes every row, because UIDs from the old value cannot be
			// matched.
			if (!ComUtils.nvl(iFolder.uidVal).equals(String.valueOf(mr.uidValidity)) ||
					!htuids.containsKey(mr.msgUid))
				mtm.removeRow(i);
		}
	}
	
	/**
	 * After an expunge, removes from the table every row of the displayed folder that carries the
	 * sfDel mark. It scans backwards so removals do not shift unvisited rows.
	 */
	public synchronized void expungeFolder(IFolder iFolder) throws Exception {
		String folderId = getCurrentFolderId();
		if (folderId == null || !folderId.equals(iFolder.getId())) return;
		
		for (int i=mtm.getRowCount()-1; i>=0; i--) {
			MessageRow mr = mtm.getMessageRowAt(i);
			if (mr.sfDel) mtm.removeRow(i);
		}
	}
	
	/**
	 * Replaces the table copy of a message in the displayed folder with mr.
	 */
	public synchronized void updateMessageIfNeeded(MessageRow mr) throws Exception {
		String folderId = getCurrentFolderId();
		if (folderId == null || !folderId.equals(mr.folderId)) return;
		
		// The selected row is tried first, because flag changes usually target it. The full scan
		// runs only if the selected row is another message.
		int row = jTableMessages.getSelectedRow();
		MessageRow tmr = null;
		if (row != -1) {
			tmr = mtm.getMessageRowAt(row);
			if (mr.id.equals(tmr.id)) {
				mtm.setMessageRowAt(mr,row);
				return;
			}
		}
		
		for (int i=mtm.getRowCount()-1; i>=0; i--) {
			tmr = mtm.getMessageRowAt(i);
			if (mr.id.equals(tmr.id)) {
				mtm.setMessageRowAt(mr,i);
				return;
			}
		}
	}
	
	/**
	 * Returns the index the row had, or -1 if the message is not in the displayed folder.
	 * deleteMessage uses the index to select the following message.
	 */
	public synchronized int removeRowIfNeeded(MessageRow mr) throws Exception {
		String currentFolderId = getCurrentFolderId();
		if (currentFolderId == null || !currentFolderId.equals(mr.folderId)) return -1;
		
		for (int i=mtm.getRowCount()-1; i>=0; i--) {
			MessageRow tmr = mtm.getMessageRowAt(i);
			if (mr.id.equals(tmr.id)) {
				mtm.removeRow(i);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Показати повідомлення поточної папки
	 */
	public synchronized void listMessages() {

		Vector rows = null;
		try {
			// limit -1 means all rows. Otherwise the selected text ("50" or "100") is the row
			// limit.
			int limit = -1;
			if (jcbLimit.getSelectedIndex() != jcbLimit.getItemCount()-1)
				limit = Integer.parseInt((String)jcbLimit.getSelectedItem());
			
			String folderId = getCurrentFolderId();
			SearchFolder searchFolder = getCurrentSearchFolder();
			// The quick-search condition applies to this listing only and is cleared at once.
			String searchStr = quickSearchStr; quickSearchStr = null;
			
			// When only one date column is shown, sorting follows the folder type: sent and outbox
			// sort by sent date, other folders by received date.
			if (!MessageTableModel.showBothDates) {
				if (orderByColumn == MessageTableModel.COL_SENT_DATE && !isOutFolder())
					orderByColumn = MessageTableModel.COL_RECEIVED_DATE;
				else if (orderByColumn == MessageTableModel.COL_RECEIVED_DATE && isOutFolder())
					orderByColumn = MessageTableModel.COL_SENT_DATE;
			}
			// A search folder runs its own condition, and optional content search with a progress
			// bar, instead of the quick search. Type SEARCH_NONE or a null condition gives an
			// empty list.
			if (searchFolder != null) {	//search folder
				searchStr = searchFolder.getSearchCondition();
				if (searchFolder.getType() == SearchFolder.SEARCH_NONE || searchStr == null)
					rows = new Vector(0);
				else {
					Context.debugStr("Context.storage.getMessageList1...");
					// sortv is indexed by direction and then column and gives the ORDER BY value
					// for the query.
					rows = Context.storage.getMessageList(folderId,searchStr,MessageTableModel.sortv[orderByDirection][orderByColumn],limit, Context.getContentSearchEngine(), searchFolder.contentSearchText, searchFolder.progressBar);
					
					//additional search was in process...
					if (searchFolder.contentSearchText != null) {
						searchFolder.commonSearchCondition = null;
						searchFolder.contentSearchText = null;
						searchFolder.progressBar = null;
					}
				}
			} else {
				Context.debugStr("Context.storage.getMessageList2...");
				rows = Context.storage.getMessageList(folderId,searchStr,MessageTableModel.sortv[orderByDirection][orderByColumn],limit);
			}
			
			// Widths are taken before the model swap, because the new model replaces the table's
			// columns.
			String widths = null;
			if (tableLayoutRestored)
				widths = getColumnsLayout();	//save current table layout
			else {
				tableLayoutRestored = true;
				widths = Context.storage.getSettingsValue("table.messages.widths");
				MessageTableModel.setShownColumns(widths);
			}
			
			Context.debugStr("new MessageTableModel...");
			// The model learns whether this is an outgoing folder, which probably decides which
			// date column it shows.
			mtm = new MessageTableModel(rows,isOutFolder());
			jTableMessages.setModel(mtm);
			
			Context.debugStr("MessageTableModel.setColumnModel...");
			MessageTableModel.setColumnModel(jTableMessages,this);
			
			Context.debugStr("applyColumnsLayout(widths)...");
			applyColumnsLayout(widths);
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
			return;
		}
	}
	
	/**
	 * Puts the info scroll pane back in inline mode at the same divider position, then fills it
	 * with an HTML card for the selected search folder or ordinary folder.
	 */
	private void showFolderInfo() {
		//restore...
		if (Context.isShowMessageInline() &&
				!(MessagesSplit.getBottomComponent() instanceof JScrollPane)) {
			int divPos = MessagesSplit.getDividerLocation();
			MessagesSplit.setBottomComponent(getFolderMessageInfoScroll());
			MessagesSplit.setDividerLocation(divPos);
		}
		
		// Nothing changes for an empty selection, so the pane keeps its last content.
		Object folderObject = getCurrentTreeObject();
		if (folderObject == null) return;
		
		try {
			// The search folder card adds its condition text only when the folder type is nonzero
			// and a condition exists.
			if (folderObject instanceof SearchFolder) {
				SearchFolder searchFolder = (SearchFolder)folderObject;
				folderLabel.setText(searchFolder.getTitle());
				StringBuffer sb = new StringBuffer();
				sb.append("<html><body>\n");
				sb.append("<table border=\"0\">\n");
				sb.append("<tr><td align=\"center\" valign=\"center\">\n");
				sb.append("<img width=\"96\" height=\"96\" src=\"").append("file://").append(Context.homeDir).append("pics/folder.jpg\">\n");
				sb.append("</td>\n");
				sb.append("<td valign=\"top\">\n");
				sb.append("<h2><font face=\"Tahoma, Arial, Verdana\" color=\"#ffffff\">\n");
				sb.append(searchFolder.getTitle());
				sb.append("</font></h2>\n");
				if (searchFolder.getType() != 0 && searchFolder.getSearchCondition() != null) {
					sb.append("<font face=\"Tahoma, Arial, Verdana\" color=\"#ffffff\" size=\"2\">\n");
					sb.append(searchFolder.getSearchCondition());
					sb.append("</font>\n");
				}
				sb.append("</td></tr>\n");
				sb.append("</table\n");
				sb.append("</body></html>");
				folderInfoPane.setText(sb.toString());
				folderInfoPane.setCaretPosition(0);
			} else if (folderObject instanceof Folder) {
				String dispName = null;
				// IFolder and Folder are handled separately so each uses its own getDisplayName.
				if (folderObject instanceof IFolder) {
					IFolder iFolder = (IFolder)folderObject;
					dispName = iFolder.getDisplayName();
				} else {
					Folder folder = (Folder)folderObject;
					dispName = folder.getDisplayName();
				}
				
				folderLabel.setText(dispName);
				
				StringBuffer sb = new StringBuffer();
				sb.append("<html><body>\n");
				sb.append("<table border=\"0\">\n");
				sb.append("<tr><td align=\"center\" valign=\"center\">\n");
				sb.append("<img width=\"96\" height=\"96\" src=\"").append("file://").append(Context.homeDir).append("pics/folder.jpg\">\n");
				sb.append("</td>\n");
				sb.append("<td valign=\"top\">\n");
				sb.append("<h2><font face=\"Tahoma, Arial, Verdana\" color=\"#ffffff\">\n");
				sb.append(dispName);
				sb.append("</font></h2>\n");

				sb.append("</td></tr>\n");
				sb.append("</table\n");
				sb.append("</body></html>");
				folderInfoPane.setText(sb.toString());
				folderInfoPane.setCaretPosition(0);
			}
		} catch (Exception exc) { exc.printStackTrace(); }
	}
	
	/**
	 * Returns the user object of the selected tree node, or null when nothing is selected.
	 */
	private Object getCurrentTreeObject() {
		if (jTreeFolders.getSelectionPath() == null) return null;
		
		DefaultMutableTreeNode dutn = (DefaultMutableTreeNode)jTreeFolders.getSelectionPath().getLastPathComponent();
		return dutn.getUserObject();
	}
	
	private SearchFolder getCurrentSearchFolder() {
		Object folderObject = getCurrentTreeObject();
		if (folderObject == null) return null;
		if (!(folderObject instanceof SearchFolder)) return null;
		return (SearchFolder)folderObject;
	}
	
	/**
	 * Returns null when nothing is selected or the selected object is not a Folder, so callers
	 * treat both cases as no current folder.
	 */
	protected String getCurrentFolderId() {
		
		Object folderObject = getCurrentTreeObject();
		if (folderObject == null) return null;
		
		if (folderObject instanceof Folder) {
			return((Folder)folderObject).getId();
		} else
			return null;
	}
	
	/**
	 * On every folder selection: shows the folder card, lists the stored messages, and, when
	 * working online, starts a receive of the selected IMAP folder so the list can pick up server
	 * changes.
	 */
	protected synchronized void jTreeFolders_folderSelected() {
		Object folderObject = getCurrentTreeObject();
		if (folderObject == null) return;
		
		Context.debugStr("showFolderInfo()...");
		showFolderInfo();
		
		Context.debugStr("listMessages()...");
		listMessages();
		
		if (!Context.workOffline) {
			try {
				IFolder iFolder = getCurrentImapFolder();
				// Only IMAP folders with a parent id trigger the receive. getFldId returns that
				// parent id.
				if (iFolder != null && iFolder.getFldId() != null) {
					Context.debugStr("iFolder.getFldId() == "+iFolder.getFldId());
					Context.debugStr("MailContext.callReceive...");
					Context.debugStr("Context.storage == null: "+(Context.storage == null));
					MailContext.callReceive(Context.storage.getAccount(iFolder.acntId),iFolder,true);
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				AlertDialog.showErrorDialog(exc);
			}
		}
	}
	
	/**
	 * Deletes one message and returns the row now at its old position, so a message window can go
	 * on to it. Returns null when the table becomes empty or the IMAP flag path handled the
	 * delete.
	 */
	public MessageRow deleteMessage(String id, boolean noTrash) throws Exception {
		MessageRow mr = null;

		Cursor oldCursor = getCursor();
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			mr = Context.storage.getMessageRow(id);
			// changeImapMessageFlag returns false only when the message's folder is not an IMAP
			// folder. For IMAP messages the DELETED flag is set and the row stays selected as is.
			if (!changeImapMessageFlag(mr,Flags.Flag.DELETED,MessageRow.MESSAGES_FLAGS_SET)) {
				// In Trash, or with noTrash, the message is removed for good. Anywhere else it is
				// moved to Trash.
				if (mr.folderId.compareTo(Context.getTrashFolder()) == 0)
					Context.storage.deleteMessage(mr.id,true);
				else
					if (noTrash)
						Context.storage.deleteMessage(mr.id,true);
					else
						Context.storage.moveMessage(mr.id,Context.getTrashFolder());

				// The removed index now points to the next message. For example, deleting row 4 of
				// 5 rows leaves 4 rows, and 4 is clamped to 3, the new last row.
				int row = removeRowIfNeeded(mr);
				if (row < 0) row = 0;
				if (jTableMessages.getRowCount() > 0) {
					if (row >= jTableMessages.getRowCount()) row = jTableMessages.getRowCount()-1;
					jTableMessages.setRowSelectionInterval(row,row);
					mr = mtm.getMessageRowAt(row);
				} else
					mr = null;	//no row follows the deleted one
			} else
				mr = null;
			
			updateFldNewMsgInfo();
			setCursor(oldCursor);
			return mr;
		} catch (Exception exc) {
			setCursor(oldCursor);
			throw exc;
		}
	}
	
	/**
	 * Moves the selection one row down and opens that message in mf. With no selection it starts
	 * at row 0. It always returns null, because the message is shown through callOpenMessage.
	 */
	public MessageRow nextMessage(MessageFrame mf) {
		if (jTableMessages.getRowCount() == 0) {
			AlertDialog.showInfoDialog(Strings.getString("MainFrame.lastMessageReached"));
			return null;
		}
		
		int row = jTableMessages.getSelectedRow();
		if (row == -1)
			row = 0;
		else {
			row++;
			if (row >= jTableMessages.getRowCount()) {
				AlertDialog.showInfoDialog(Strings.getString("MainFrame.lastMessageReached"));
				return null;
			}
		}
		jTableMessages.setRowSelectionInterval(row,row);
		callOpenMessage(mf);
		return null;
	}
	
	/**
	 * Mirror of nextMessage: moves up one row, or reports the first message when already at row 0.
	 */
	public MessageRow previousMessage(MessageFrame mf) {
		if (jTableMessages.getRowCount() == 0) {
			AlertDialog.showInfoDialog(Strings.getString("MainFrame.firstMessageReached"));
			return null;
		}
		
		int row = jTableMessages.getSelectedRow();
		if (row == -1)
			row = 0;
		else {
			row--;
			if (row == -1) {
				AlertDialog.showInfoDialog(Strings.getString("MainFrame.firstMessageReached"));
				return null;
			}
		}
		jTableMessages.setRowSelectionInterval(row,row);
		callOpenMessage(mf);
		return null;
	}

	/**
	 * Reopens the selected message, selecting row 0 first when nothing is selected.
	 */
	public MessageRow currentMessage(MessageFrame mf) {
		if (jTableMessages.getRowCount() == 0) return null;
		
		int row = jTableMessages.getSelectedRow();
		if (row == -1) {
			row = 0;
			jTableMessages.setRowSelectionInterval(row,row);
		}
		callOpenMessage(mf);
		return null;
	}

	public MessageRow firstMessage(MessageFrame mf) {
		if (jTableMessages.getRowCount() == 0) return null;
		
		int row = 0;
		jTableMessages.setRowSelectionInterval(row,row);
		callOpenMessage(mf);
		return null;
	}

	public MessageRow lastMessage(MessageFrame mf) {
		if (jTableMessages.getRowCount() == 0) return null;
		
		int row = jTableMessages.getRowCount()-1;
		jTableMessages.setRowSelectionInterval(row,row);
		callOpenMessage(mf);
		return null;
	}

	/**
	 * Handles internal links in message views. The host names this frame and the URL port is the
	 * command code.
	 */
	public void handleRequest(URL url) {
		if (url.getHost().equalsIgnoreCase("mainframe.gui.dornelix")) {
			// Port 1 marks the selected messages for receiving, port 2 receives from the default
			// account, and port 3 does both in that order.
			switch (url.getPort()) {
			case 1 :
				changeSelMsgHdr(MessageRow.MESSAGES_FLAGS_SET);
				break;
			case 2 :
				receiveDefault();
				break;
			case 3 :
				changeSelMsgHdr(MessageRow.MESSAGES_FLAGS_SET);	//mark for receiving
				receiveDefault(); //receive
				break;
			default :break;
			}
		}
	}

	/**
	 * Opens the selected message (row 0 if none is selected) in mf or in a new MessageFrame. Split
	 * partial messages are first joined into one stored message.
	 */
	protected synchronized void callOpenMessage(MessageFrame mf) {
		try {
			if (jTableMessages.getRowCount() == 0) return;

			int row = jTableMessages.getSelectedRow();
			if (row == -1) {
				row = 0;
				jTableMessages.setRowSelectionInterval(row,row);
			}

			MessageRow mr = mtm.getMessageRowAt(row);
			// prepareMessageForOpen may replace the row, for example after getting the body, and
			// returns null when the message should not be opened.
			mr = MessageContext.prepareMessageForOpen(mr,this);
			if (mr == null) return;
			
			//Gluing partial messages:
			//retrieve all MessageRow's with same from address and with hdr = 'M',
			//glue them, add the glued one to the table, delete the parts from the table
			//and open the glued message
			
			if (mr.hdr == MessageRow.HDR_MULTI) {	//partial message
				// The partial id, total and part number are read from the Content-Type parameters
				// of each piece.
				Message message = Context.storage.loadMessage(mr.id);
				Header props = MailUtils.parseMimeHeader("content-type",message.getContentType());
				String partialId = props.getAttribute("id");
				int partialTotal = Integer.parseInt(ComUtils.nvl(props.getAttribute("total"),"0"));	//only the last piece carries the total; without it the piece opens alone
				
				// Candidate pieces are rows with HDR 'M' from the same sender in the same folder.
				// Quotes in the address are doubled so it stays inside the SQL literal.
				Vector messages = Context.storage.getMessageList(mr.folderId,"HDR = 'M' and ADDR_FROM = '"+String.valueOf(mr.addrFrom).replace("'","''")+"'",null,-1);
				// Joining is tried only when a total is known and at least that many candidates
				// exist. For example, total 3 with 2 candidates opens the selected piece alone.
				boolean glue = partialTotal > 0 && partialTotal <= messages.size();
				String[] ids = new String[glue ? partialTotal : 0];

				//fill in the array of encoded messages
				int count = 0;
				// Each piece is placed at index number-1. Pieces with another id, an out-of-range
				// number or a number already filled are skipped, so duplicates cannot inflate the
				// count.
				if (glue) for (Enumeration en=messages.elements();en.hasMoreElements();) {
					MessageRow mrow = (MessageRow)en.nextElement();

					Message rowMessage = Context.storage.loadMessage(mrow.id);
					Header rowProps = MailUtils.parseMimeHeader("content-type",rowMessage.getContentType());
					String rowPartialId = rowProps.getAttribute("id");
					int rowPartialNumber = Integer.parseInt(rowProps.getAttribute("number"));

					if (rowPartialId.equals(partialId)
							&& rowPartialNumber >= 1 && rowPartialNumber <= partialTotal
							&& ids[rowPartialNumber-1] == null) {
						ids[rowPartialNumber-1] = mrow.id;
						count++;
					}
				}

				// All numbers from 1 to total must be present. Pieces 1 and 3 of 3 fail this check
				// and the piece opens alone.
				if (count != partialTotal) glue = false;
				
				if (glue) {
					// Each piece's content stream is appended in part-number order, and the joined
					// bytes are parsed as one MimeMessage.
					ByteArrayOutputStream baos = new ByteArrayOutputStream(524288); 

					for (int i=0; i<count; i++) {
						InputStream is = Context.storage.loadMessage(ids[i]).getInputStream();
						byte[] buffer = new byte[16384];

						int c = -1;
						while ((c = is.read(buffer)) != -1)
							baos.write(buffer,0,c);
						baos.flush();
					}
					Session session = Session.getDefaultInstance(System.getProperties());
					ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
					MimeMessage partialMessage = new MimeMessage(session,bais);

					//Codepage here
					String cp = Context.storage.getMessageCodepage(mr.id);
					dornelix.core.mail.Message msg = Context.mailBean.getMessage(partialMessage,cp);

					// The joined message is saved into the same folder with the codepage chosen
					// for the selected piece, and its new row is added to the table.
					String id = Context.storage.saveMessage(msg,mr.folderId,partialMessage,"".hashCode(),null,null,null);
					mr = Context.storage.getMessageRow(id);
					mtm.addRow(mr);
					
					//cleanup
					for (int i=0; i<count; i++) {
						// Pieces are deleted from storage for good, and their rows are removed
						// from the table by id.
						Context.storage.deleteMessage(ids[i],true);
						for (int j=0; j<jTableMessages.getRowCount(); j++) {
							String idj = mtm.getMessageRowAt(j).id;
							if (idj.equals(ids[i])) {
								mtm.removeRow(j);
								break;
							}
						}
					}
					// The table order has changed, so the joined row is found by id and selected
					// before it is opened.
					for (int j=0; j<jTableMessages.getRowCount(); j++) {
						String idj = mtm.getMessageRowAt(j).id;
						if (idj.equals(mr.id)) {
							row = j;
							jTableMessages.setRowSelectionInterval(j,j);
							break;
						}
					}
				}
			}
			
			// With mf null a new window is opened. Otherwise the calling message window is reused
			// for navigation.
			if (mf == null)
				mf = new MessageFrame();
			mf.setVisible(true);
			mf.showMessageRow(mr);

		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}
	
	/**
	 * Opens a new compose window, but only when a default account exists. Otherwise it offers the
	 * accounts window.
	 */
	void callCompose() {
		try {
			Account acnt = Context.storage.getDefaultAccount();
			if (acnt == null) {
				if (AlertDialog.showConfirmDialog(Strings.getString("MainFrame.noAccount"),AlertDialog.OK_CANCEL_OPTION) != AlertDialog.OK_OPTION) return;
				showAccounts();
				return;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
			return;
		}

		ComposeFrame cf = new ComposeFrame();
		cf.setVisible(true);
		cf.performAction(ComposeFrame.ACTION_NEW);
	}
	
	/**
	 * Deletes all selected rows. In an IMAP folder it changes the DELETED flag on the server or
	 * locally. In a local folder it moves the messages to Trash, or deletes them for good in Trash
	 * or with noTrash.
	 */
	protected synchronized void deleteMessages(boolean noTrash, int operation) {
		
		Cursor oldCursor = getCursor();
		// Ids are read before any change, because removing rows shifts the indices in mtm.
		int[] rows = jTableMessages.getSelectedRows();
		String[] ids = new String[rows.length];
		for (int i=0; i<rows.length; i++)
			ids[i] = mtm.getMessageRowAt(rows[i]).id;
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			
			// For IMAP folders changeImapMessagesFlag does all the work and returns true, so the
			// local path below is skipped.
			if (changeImapMessagesFlag(rows,Flags.Flag.DELETED,operation))
				return;
			
			// getSelectedRows is ascending, so walking backwards removes higher rows first and the
			// remaining lower indices stay correct.
			for (int i=ids.length-1; i>=0; i--) {
				if (Context.storage.getMessageRow(ids[i]).folderId.compareTo(Context.getTrashFolder()) == 0)
					Context.storage.deleteMessage(ids[i],true);
				else
					if (noTrash)
						Context.storage.deleteMessage(ids[i],true);
					else
						Context.storage.moveMessage(ids[i],Context.getTrashFolder());
				mtm.removeRow(rows[i]);
			}

			updateFldNewMsgInfo();
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		} finally {
			setCursor(oldCursor);
		}

	}
	
	/**
	 * Moves or copies the selected messages to destFolder. There are four cases: IMAP to IMAP,
	 * local to IMAP, IMAP to local, and local to local. Server work is tried first, and local
	 * storage records what could not be done on the server.
	 */
	public synchronized void move(Folder destFolder, boolean copy) {
		if (destFolder == null) return;
		int[] rows = jTableMessages.getSelectedRows();
		boolean warnHeader = true;
		
		Cursor oldCursor = getCursor();
		try {
			IFolder destIFolder = null;
			// A destination IMAP folder that cannot hold messages stops the whole operation before
			// any change.
			if (destFolder.getFType() == Folder.FTYPE_IMAP) {
				destIFolder = Context.storage.getImapFolder(destFolder.getId());
				if (!destIFolder.holdsMessages()) {
					AlertDialog.showWarningDialog(Strings.getString("MainFrame.cannotHoldsMessages"));
					return;
				}
			}

			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			
			int i = 0;
			// The source is the displayed folder. It counts as IMAP only when getCurrentImapFolder
			// finds an IMAP record for it.
			IFolder sourceIFolder = getCurrentImapFolder();
			// sOffline and dOffline stay true until the server confirms the source or destination
			// step. They decide the local fallbacks below.
			if (sourceIFolder != null && destIFolder != null) {
				Account sAcnt = Context.storage.getAccount(sourceIFolder.acntId);
				Account dAcnt = Context.storage.getAccount(destIFolder.acntId);
				
				for (i=rows.length-1; i>=0; i--) { //backwards, as rows get removed
					MessageRow mr = mtm.getMessageRowAt(rows[i]);
					
					boolean sOffline = true;
					boolean dOffline = true;
					Message sMessage = null;
					if (!Context.workOffline) {
						// Within one account the server moves or copies by UID. A message the
						// server already expunged is deleted locally and skipped.
						if (destIFolder.acntId.equals(sourceIFolder.acntId)) {
							if (sAcnt.isOnline()) try {
								try {
									IMAPContext.operateMessages(sourceIFolder,
											false, new String[] { mr.msgUid },
											copy ? MessageRow.MESSAGES_COPY : MessageRow.MESSAGES_MOVE,
											null, destIFolder, null);
									sOffline = false;
									dOffline = false;
								} catch (MessageRemovedException mre) {
									mre.printStackTrace();
									Context.storage.deleteMessage(mr.id,true);	//never propagate "Message [] has been expunged" to user :)
									mtm.removeRow(rows[i]);
									continue;
								}
							} catch (Exception offlineExc) {
								// gonnaWorkOffline decides whether a connection failure switches
								// to offline work, in which case the step is only done locally.
								// Otherwise the error ends the whole operation.
								if (!Context.gonnaWorkOffline(offlineExc,sAcnt)) throw offlineExc;
							}
						}
						else {
							//get source message
							if (!mr.isHeader()) sMessage = Context.storage.loadMessage(mr.id);
							if (sMessage == null && sAcnt.isOnline()) try {	//body not downloaded: download it
								sMessage = IMAPContext.getMessage(sourceIFolder,false,mr.msgUid);
							} catch (Exception offlineExc) {
								if (!Context.gonnaWorkOffline(offlineExc,sAcnt)) throw offlineExc;
							}
							if (sMessage == null) {
								warnHeader = showSkipAlert(mr,warnHeader);
								continue;
							}
							
							//save destination with source message
							if (dAcnt.isOnline()) try {
								// Across accounts the message is appended to the destination
								// server using the stored body or the body fetched from the source
								// server.
								IMAPContext.operateMessages(destIFolder,false,null,MessageRow.MESSAGES_APPEND,null,null,new Message[] { sMessage });
								dOffline = false;
							} catch (Exception offlineExc) {
								if (!Context.gonnaWorkOffline(offlineExc,dAcnt)) throw offlineExc;
							}
							
							//If DONE mark source as deleted
							if (!copy && mr.dmStat != MessageRow.DM_NEW
									&& sAcnt.isOnline())
								try {
									// Only rows that are not DM_NEW get the DELETED flag on the
									// source server. DM_NEW rows are deleted locally below.
									try {
										IMAPContext.operateMessages(sourceIFolder,false,new String[] { mr.msgUid },MessageRow.MESSAGES_FLAGS_SET,Flags.Flag.DELETED,null,null);
										sOffline = false;
									} catch (MessageRemovedException mre) {
										mre.printStackTrace();
										Context.storage.deleteMessage(mr.id,true);	//never propagate "Message [] has been expunged" to user :)
										mtm.removeRow(rows[i]);
										continue;
									}
								} catch (Exception offlineExc) {
									if (!Context.gonnaWorkOffline(offlineExc,sAcnt)) throw offlineExc;
								}
						}
					}
					
					//If UNDONE move or simple delete locally
					if (dOffline) {
						// A header-only row can be copied locally only if its body was fetched.
						// The body is saved into the row first and the table row is refreshed.
						if (mr.isHeader()) {
							if (sMessage == null) {
								warnHeader = showSkipAlert(mr,warnHeader);
								continue;
							}
							//store the downloaded source of the message...
							Context.storage.saveMessageSource(mr.id,sMessage);
							mr = Context.storage.getMessageRow(mr.id);
							mtm.setMessageRowAt(mr,rows[i]);
						}
						Context.storage.copyMessage(mr.id,destIFolder.getId(),true);	//local copy anyway
					}
					
					// For a move, DM_NEW rows are deleted outright. Other rows are kept with sfDel
					// set. When the server flag could not be set, dmStat becomes DM_FLAG.
					if (!copy) {
						if (mr.dmStat == MessageRow.DM_NEW) {
							Context.storage.deleteMessage(mr.id,true);
							mtm.removeRow(rows[i]);
						} else {
							mr.sfDel = true;
							if (sOffline) mr.dmStat = MessageRow.DM_FLAG;
							Context.storage.saveMessageState(mr);
							mtm.setMessageRowAt(mr,rows[i]);
						}
					}
				}
			} else if (sourceIFolder == null && destIFolder != null) {
				// Local to IMAP: only rows with a stored body can be appended. Header-only rows
				// trigger the skip warning.
				Account dAcnt = Context.storage.getAccount(destIFolder.acntId);
				for (i=rows.length-1; i>=0; i--) { //backwards, as rows get removed
					boolean dOffline = true;
					MessageRow mr = mtm.getMessageRowAt(rows[i]);
					if (mr.isHeader())
						warnHeader = showSkipAlert(mr,warnHeader);
					else {
						if (!Context.workOffline && dAcnt.isOnline()) try {
							IMAPContext.operateMessages(destIFolder,false,null,MessageRow.MESSAGES_APPEND,null,null,new Message[] { Context.storage.loadMessage(mr.id) });
							dOffline = false;
						} catch (Exception offlineExc) {
							if (!Context.gonnaWorkOffline(offlineExc,dAcnt)) throw offlineExc;
						}
						// If the append did not reach the server, a local copy is placed in the
						// destination folder.
						if (dOffline) Context.storage.copyMessage(mr.id,destIFolder.getId(),true);
						if (!copy) {
							Context.storage.deleteMessage(mr.id,true);
							mtm.removeRow(rows[i]);
						}
					}
				}
			} else if (sourceIFolder != null && destIFolder == null) {
				// IMAP to local: the body is taken from storage or fetched from the server, and
				// the message is saved into the local folder with the row's original codepage.
				Account sAcnt = Context.storage.getAccount(sourceIFolder.acntId);
				for (i=rows.length-1; i>=0; i--) { //backwards, as rows get removed
					boolean sOffline = true;
					boolean dOffline = true;
					Message sMessage = null;
					
					MessageRow mr = mtm.getMessageRowAt(rows[i]);
					// In offline work this block is skipped entirely, and the local fallback below
					// copies only rows whose body is already stored.
					if (!Context.workOffline && sAcnt.isOnline()) {
						if (!mr.isHeader()) sMessage = Context.storage.loadMessage(mr.id);
						if (sMessage == null) try {	//body not downloaded
							sMessage = IMAPContext.getMessage(sourceIFolder,false,mr.msgUid);
						} catch (Exception offlineExc) {
							if (!Context.gonnaWorkOffline(offlineExc,sAcnt)) throw offlineExc;
						}
						if (sMessage == null) {
							warnHeader = showSkipAlert(mr,warnHeader);
							continue;
						}
						
						//Local move or copy with default (origin) codepage
						Context.storage.saveMessage(Context.mailBean.getMessageHeader(sMessage,mr.codepage),destFolder.getId(),sMessage,"".hashCode(),null,mr.codepage,null);
						
						// A successful local save counts as the destination done, so the fallback
						// copy below is skipped.
						dOffline = false;
						//If DONE mark source as deleted
						if (!copy && mr.dmStat != MessageRow.DM_NEW
								&& sAcnt.isOnline())
							try {
								try {
									IMAPContext.operateMessages(sourceIFolder,false,new String[] { mr.msgUid },MessageRow.MESSAGES_FLAGS_SET,Flags.Flag.DELETED,null,null);
									sOffline = false;
								} catch (MessageRemovedException mre) {
									mre.printStackTrace();
									Context.storage.deleteMessage(mr.id,true);	//never propagate "Message [] has been expunged" to user :)
									mtm.removeRow(rows[i]);
									continue;
								}
							} catch (Exception offlineExc) {
								if (!Context.gonnaWorkOffline(offlineExc,sAcnt)) throw offlineExc;
							}
					}
					
					// Fallback when the message could not be saved with a server body: rows that
					// only have a header are skipped with a warning.
					if (dOffline) {
						if (mr.isHeader()) {
							if (sMessage == null) {
								warnHeader = showSkipAlert(mr,warnHeader);
								continue;
							}
							//store the downloaded source of the message...
							Context.storage.saveMessageSource(mr.id,sMessage);
							mr = Context.storage.getMessageRow(mr.id);
							mtm.setMessageRowAt(mr,rows[i]);
						}
						Context.storage.copyMessage(mr.id,destFolder.getId(),false);
					}
					
					if (!copy) {
						if (mr.dmStat == MessageRow.DM_NEW) {
							Context.storage.deleteMessage(mr.id,true);
							mtm.removeRow(rows[i]);
						} else {
							mr.sfDel = true;
							if (sOffline) mr.dmStat = MessageRow.DM_FLAG;
							Context.storage.saveMessageState(mr);
							mtm.setMessageRowAt(mr,rows[i]);
						}
					}
				}
			} else
				for (i=rows.length-1; i>=0; i--) { //backwards, as rows get removed
					// Local to local: a plain storage copy or move, and a move also removes the
					// row from the table.
					MessageRow mr = mtm.getMessageRowAt(rows[i]);
					if (copy)
						Context.storage.copyMessage(mr.id,destFolder.getId(),false);
					else {
						Context.storage.moveMessage(mr.id,destFolder.getId());
						mtm.removeRow(rows[i]);
					}
				}
			
			// Folder counters are refreshed after both success and a user cancel, because part of
			// the selection may already have moved.
			updateFldNewMsgInfo();
		} catch (OperationCancelledException exc) {
			// Cancel from showSkipAlert ends the loop here. Rows already processed keep their new
			// state.
			updateFldNewMsgInfo();
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		} finally {
			setCursor(oldCursor);
		}
	}
	
	/**
	 * Warns about a header-only message being skipped. Yes keeps warning for later rows, No
	 * silences further warnings for this operation, and Cancel throws OperationCancelledException
	 * to stop it.
	 */
	private boolean showSkipAlert(MessageRow mr, boolean warnHeader) throws Exception {
		if (warnHeader) {
			int response = AlertDialog.showWarningDialog(
					Strings.getString("MessageRow.skipHeader")
					.replaceAll("\\$from",Matcher.quoteReplacement(MessageView.escapeText(mr.addrFrom)))
					.replaceAll("\\$subject",Matcher.quoteReplacement(MessageView.escapeText(mr.subject))),
					AlertDialog.YES_NO_CANCEL_OPTION);
			// The text fields are HTML-escaped and passed through quoteReplacement, so '$' or '\'
			// in a sender or subject cannot break replaceAll.
			if (response == AlertDialog.CANCEL_OPTION) throw new OperationCancelledException();
			warnHeader = response == AlertDialog.YES_OPTION;
		}
		return warnHeader;
	}

	void jcbLimit_actionPerformed(java.awt.event.ActionEvent e) {
		listMessages();
	}
	
	void showAccounts() {
		AccountsFrame af = new AccountsFrame();
		af.setVisible(true);
		af.listAccounts();
	}

	/**
	 * This method initializes jbMoveMessages	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbMoveMessages() {
		if (jbMoveMessages == null) {
			jbMoveMessages = new JButton();
			jbMoveMessages.setText(Strings.getString("MainFrame.moveButton"));
			jbMoveMessages.setIcon(Context.getImageIcon("move.gif"));
			jbMoveMessages.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					callMoveMessages(false);
				}
			});
		}
		return jbMoveMessages;
	}
	
	/**
	 * Asks for a target folder and moves or copies the selection there. It does nothing for an
	 * empty selection, a cancelled choice or a non-Folder target.
	 */
	public synchronized void callMoveMessages(boolean copy) {
		
		int[] rows = jTableMessages.getSelectedRows();
		if (rows.length == 0) return;
		
		// selectFolder shows the folder chooser and returns the chosen tree object, or null.
		Object folderObject = FoldersTreeFrame.selectFolder();
		if (folderObject == null) return;
		if (!(folderObject instanceof Folder)) return;
		
		Folder folder = (Folder)folderObject;
		move(folder, copy);
	}
	
	/**
	 * HTML pane used for the folder card and the message summary. The dark blue background matches
	 * the white text in the generated HTML.
	 */
	private JTextPane getFolderInfoPane() {
		if (folderInfoPane == null) {
			folderInfoPane = new JTextPane();
			folderInfoPane.setContentType("text/html");
			// The generated HTML sets white fonts, so this background colour is what makes the
			// text readable.
			folderInfoPane.setBackground(new Color(0,51,153));
		}
		return folderInfoPane;
	}

	/**
	 * This method initializes folderMessageInfoScroll	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getFolderMessageInfoScroll() {
		if (folderMessageInfoScroll == null) {
			folderMessageInfoScroll = new JScrollPane();
			folderMessageInfoScroll.setViewportView(getFolderInfoPane());
		}
		return folderMessageInfoScroll;
	}

	/**
	 * Vertical split with the message table on top and the info pane below. The divider settings
	 * depend on whether messages are shown inline.
	 */
	private JSplitPane getMessagesSplit() {
		if (MessagesSplit == null) {
			MessagesSplit = new JSplitPane();
			MessagesSplit.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
			// Inline mode keeps the default divider size. Non-inline mode hides the divider with
			// size 0.
			if (Context.isShowMessageInline()) {
				MessagesSplit.setDividerLocation(DIV_LOC_INLINE);
			} else {
				MessagesSplit.setDividerSize(DIV_SIZE_NORMAL);
				MessagesSplit.setDividerLocation(DIV_LOC_NORMAL);
			}
			MessagesSplit.setTopComponent(getJScrollPane1());
			MessagesSplit.setBottomComponent(getFolderMessageInfoScroll());
			
		}
		return MessagesSplit;
	}

	/**
	 * This method initializes TreeSplit	
	 * 	
	 * @return javax.swing.JSplitPane	
	 */
	private JSplitPane getTreeSplit() {
		// Horizontal split: folder tree on the left and the message split on the right. The
		// initial 200-pixel divider is replaced by 30 % on first resize.
		if (TreeSplit == null) {
			TreeSplit = new JSplitPane();
			TreeSplit.setDividerLocation(200);
			TreeSplit.setLeftComponent(getJScrollPane2());
			TreeSplit.setRightComponent(getMessagesSplit());
		}
		return TreeSplit;
	}

	/**
	 * This method initializes jMainMenuBar	
	 * 	
	 * @return javax.swing.JMenuBar	
	 */
	private JMenuBar getJMainMenuBar() {
		// Menu order: File, Settings, Service, Messages, Folders, Deliver, Help.
		if (jMainMenuBar == null) {
			jMainMenuBar = new JMenuBar();
			jMainMenuBar.add(getJMenuFile());
			jMainMenuBar.add(getJMenuSettings());
			jMainMenuBar.add(getJMenuService());
			jMainMenuBar.add(getJMenuMessages());
			jMainMenuBar.add(getJMenuFolders());
			jMainMenuBar.add(getJMenuDeliver());
			jMainMenuBar.add(getJMenuHelp());
		}
		return jMainMenuBar;
	}

	private JMenu getJMenuFile() {
		if (jMenuFile == null) {
			jMenuFile = new JMenu();
			jMenuFile.setText(Strings.getString("menuFile"));
			jMenuFile.add(getJmiWorkOffline());
			jMenuFile.addSeparator();
			jMenuFile.add(getJmiExit());
		}
		return jMenuFile;
	}

	private JMenuItem getJmiExit() {
		if (jmiExit == null) {
			jmiExit = new JMenuItem();
			jmiExit.setText(Strings.getString("menuClose"));
			jmiExit.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					callExit();
				}
			});
		}
		return jmiExit;
	}

	private JMenu getJMenuSettings() {
		if (jMenuSettings == null) {
			jMenuSettings = new JMenu();
			jMenuSettings.setText(Strings.getString("MainFrame.settingsMenu"));
			jMenuSettings.add(getJmiAccounts());
			jMenuSettings.add(getJmiColLayout());
			jMenuSettings.add(getJmiFolders());
			jMenuSettings.add(getJmiSettings());
		}
		return jMenuSettings;
	}

	private JMenuItem getJmiAccounts() {
		if (jmiAccounts == null) {
			jmiAccounts = new JMenuItem();
			jmiAccounts.setText(Strings.getString("MainFrame.accountMenuItem"));
			jmiAccounts.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					showAccounts();
				}
			});
		}
		return jmiAccounts;
	}

	private JMenu getJMenuMessages() {
		if (jMenuMessages == null) {
			jMenuMessages = new JMenu();
			jMenuMessages.setText(Strings.getString("MainFrame.messagesMenu"));
			jMenuMessages.add(getJmiMsgOpen());
			jMenuMessages.add(getJmiMsgMove());
			jMenuMessages.add(getJmiCopyMsgs());
			jMenuMessages.add(getJmiMsgDelete());
			jMenuMessages.add(getJmiMsgDeleteNoTrash());
			jMenuMessages.add(getJmiMsgInvertSel());
			jMenuMessages.add(getJmMsgToggle());
			jMenuMessages.add(getJmiMsgCodepage());
			jMenuMessages.add(getJmiMsgShowPics());

			jMenuMessages.addSeparator();
			jMenuMessages.add(getJmiForward());
			jMenuMessages.add(getJmiSaveAllAtt());
			jMenuMessages.addSeparator();
			jMenuMessages.add(getJmiMsgSelAll());
			jMenuMessages.add(getJmiMsgRefresh());
			jMenuMessages.add(getJmiMsgExport());
		}
		return jMenuMessages;
	}

	private JMenuItem getJmiMsgOpen() {
		if (jmiMsgOpen == null) {
			jmiMsgOpen = new JMenuItem();
			jmiMsgOpen.setText(Strings.getString("MainFrame.openMenuItem"));
			jmiMsgOpen.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					callOpenMessage(null);
				}
			});
		}
		return jmiMsgOpen;
	}

	private JMenuItem getJmiMsgMove() {
		if (jmiMsgMove == null) {
			jmiMsgMove = new JMenuItem();
			jmiMsgMove.setText(Strings.getString("MainFrame.moveMenuItem"));
			jmiMsgMove.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					callMoveMessages(false);
				}
			});
		}
		return jmiMsgMove;
	}

	private JMenuItem getJmiMsgDelete() {
		if (jmiMsgDelete == null) {
			jmiMsgDelete = new JMenuItem();
			jmiMsgDelete.setText(Strings.getString("MainFrame.deleteMenuItem"));
			jmiMsgDelete.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					deleteMessages(false, MessageRow.MESSAGES_FLAGS_TOGGLE);
				}
			});
		}
		return jmiMsgDelete;
	}

	private JMenuItem getJmiFolders() {
		if (jmiFolders == null) {
			jmiFolders = new JMenuItem();
			jmiFolders.setText(Strings.getString("MainFrame.foldersMenuItem"));
			// The item is created disabled and nothing here enables it, so its action cannot run
			// from this menu.
			jmiFolders.setEnabled(false);
			jmiFolders.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					FoldersFrame ff = new FoldersFrame();
					ff.setParent(Context.mainFrame);
					ff.setVisible(true);
					ff.listFolders();
				}
			});
		}
		return jmiFolders;
	}

	private JMenu getJMenuService() {
		if (jMenuService == null) {
			jMenuService = new JMenu();
			jMenuService.setText(Strings.getString("MainFrame.serviceMenu"));
			jMenuService.add(getJmiAddresses());
			jMenuService.add(getJmiSearchMessages());
			jMenuService.add(getJmiSignatures());
			jMenuService.add(getJmiMime());
			jMenuService.add(getJmiRules());
			jMenuService.addSeparator();
			jMenuService.add(getJmiInfo());
			jMenuService.add(getJmiSqlQuery());
		}
		return jMenuService;
	}

	private JMenuItem getJmiAddresses() {
		if (jmiAddresses == null) {
			jmiAddresses = new JMenuItem();
			jmiAddresses.setText(Strings.getString("MainFrame.addrBookMenuItem"));
			jmiAddresses.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					AddressesFrame af = new AddressesFrame();
					af.setVisible(true);
					af.listAddresses();
				}
			});
		}
		return jmiAddresses;
	}

	private JMenuItem getJmiMime() {
		if (jmiMime == null) {
			jmiMime = new JMenuItem();
			jmiMime.setText(Strings.getString("MainFrame.mimeTypesMenuItem"));
			jmiMime.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					MimesFrame mf = new MimesFrame();
					mf.setVisible(true);
					mf.listGroups();
				}
			});
		}
		return jmiMime;
	}

	/**
	 * This method initializes buttonsPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getButtonsPanel() {
		// Toolbar button order: compose, receive, send, open, move, delete.
		if (buttonsPanel == null) {
			buttonsPanel = new JPanel();
			buttonsPanel.add(getJbCompose(), null);
			buttonsPanel.add(getJbReceiveDefault(), null);
			buttonsPanel.add(getJbSend(), null);
			buttonsPanel.add(getJbOpenMessage(), null);
			buttonsPanel.add(getJbMoveMessages(), null);
			buttonsPanel.add(getJbDeleteMessages(), null);
		}
		return buttonsPanel;
	}

	/**
	 * This method initializes managementPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getManagementPanel() {
		// Grey strip with the current folder name, the row-limit box, a spacer and the
		// quick-search field and button.
		if (managementPanel == null) {
			jsSpacer1 = new JLabel();
			jsSpacer1.setText("");
			jsSpacer1.setPreferredSize(new java.awt.Dimension(50,16));
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			folderLabel = new JLabel();
			folderLabel.setText("");
			folderLabel.setForeground(java.awt.Color.white);
			folderLabel.setPreferredSize(new java.awt.Dimension(200,20));
			folderLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 14));
			managementPanel = new JPanel();
			managementPanel.setBackground(java.awt.Color.gray);
			managementPanel.setBorder(
					BorderFactory.createLineBorder(java.awt.Color.white,1));
			managementPanel.setLayout(flowLayout);
			managementPanel.add(folderLabel,null);
			managementPanel.add(getJcbLimit(), null);
			managementPanel.add(jsSpacer1, null);
			managementPanel.add(getJtfSearch(), null);
			managementPanel.add(getJbSearch(), null);
		}
		return managementPanel;
	}

	private JMenuItem getJmiSettings() {
		if (jmiSettings == null) {
			jmiSettings = new JMenuItem();
			jmiSettings.setText(Strings.getString("MainFrame.menuSettings"));
			jmiSettings.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					SettingsFrame sf = new SettingsFrame(Context.mainFrame);
					sf.setVisible(true);
					sf.getSettings();
				}
			});
		}
		return jmiSettings;
	}

	private JMenu getJMenuHelp() {
		if (jMenuHelp == null) {
			jMenuHelp = new JMenu();
			jMenuHelp.setText(Strings.getString("menuHelp"));
			jMenuHelp.add(getJmiAbout());
		}
		return jMenuHelp;
	}

	private JMenuItem getJmiAbout() {
		if (jmiAbout == null) {
			jmiAbout = new JMenuItem();
			jmiAbout.setText(Strings.getString("menuAbout"));
			jmiAbout.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					AboutFrame af = new AboutFrame();
					af.center();
					af.setModal(true);
					af.setVisible(true);
				}
			});
		}
		return jmiAbout;
	}

	private JMenuItem getJmiMsgSelAll() {
		if (jmiMsgSelAll == null) {
			jmiMsgSelAll = new JMenuItem();
			jmiMsgSelAll.setText(Strings.getString("MainFrame.selectAllMenuItem"));
			jmiMsgSelAll.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					jTableMessages.selectAll();
				}
			});
		}
		return jmiMsgSelAll;
	}

	private JMenu getJMenuFolders() {
		if (jMenuFolders == null) {
			jMenuFolders = new JMenu();
			jMenuFolders.setText(Strings.getString("menuFolders"));
			jMenuFolders.add(getJmiFldCreate());
			jMenuFolders.add(getJmiFldMove());
			jMenuFolders.add(getJmiFldDelete());
			jMenuFolders.add(getJmiFldProps());
			jMenuFolders.addSeparator();
			jMenuFolders.add(getJmiImapExpunge());
			jMenuFolders.add(getJmiImapSubscr());
		}
		return jMenuFolders;
	}

	private JMenuItem getJmiFldCreate() {
		if (jmiFldCreate == null) {
			jmiFldCreate = new JMenuItem();
			jmiFldCreate.setText(Strings.getString("menuCreate"));
			jmiFldCreate.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					jmiFldCreate_actionPerformed(e);
				}
			});
		}
		return jmiFldCreate;
	}

	/**
	 * Opens the new-folder form under the selected folder. The selection must be a Folder, and an
	 * IMAP parent must be able to hold subfolders.
	 */
	void jmiFldCreate_actionPerformed(java.awt.event.ActionEvent e) {
		if (getCurrentFolderId() == null) {
			AlertDialog.showWarningDialog(Strings.getString("MainFrame.cannotHoldsFolders"));
			return;
		}

		IFolder iFolder = null;
		try {
			iFolder = getCurrentImapFolder();
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
		
		// An error while reading the IMAP record leaves iFolder null after the error dialog, so
		// the folder is treated as local.
		if (iFolder != null && !iFolder.holdsFolders()) {
			AlertDialog.showWarningDialog(Strings.getString("MainFrame.cannotHoldsFolders"));
			return;
		}

		// getCurrentFolderId was non-null above, so a selection path exists here.
		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)jTreeFolders.getSelectionPath().getLastPathComponent();
		if (dmtn == null) return;
		if (!(dmtn.getUserObject() instanceof Folder)) return;
		
		FolderFormFrame fff = new FolderFormFrame();
		fff.createChildFolder(jTreeFolders,dmtn);
		fff.setVisible(true);
	}

	private JMenuItem getJmiFldMove() {
		if (jmiFldMove == null) {
			jmiFldMove = new JMenuItem();
			jmiFldMove.setText(Strings.getString("menuMove"));
			jmiFldMove.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					jmiFldMove_actionPerformed(e);
				}
			});
		}
		return jmiFldMove;
	}

	/**
	 * Moves the selected folder under a folder chosen in a dialog. The move is refused for mixed
	 * local/IMAP types, a different IMAP account, a target that cannot hold folders, or a target
	 * that is the folder itself or one of its descendants.
	 */
	void jmiFldMove_actionPerformed(java.awt.event.ActionEvent e) {
		Object cto = getCurrentTreeObject();
		if (!(cto instanceof Folder)) return;
		Object to = FoldersTreeFrame.selectFolder();
		if (!(to instanceof Folder)) return;
		Folder folder = (Folder)cto;
		try {
			//a local folder goes under a local folder, an IMAP one under a folder of its account that holds folders; never under itself
			boolean refused = (folder instanceof IFolder) != (to instanceof IFolder);
			if (!refused && folder instanceof IFolder) {
				folder = Context.storage.getImapFolder(folder.getId());
				refused = !((IFolder)to).acntId.equals(((IFolder)folder).acntId) || !((IFolder)to).holdsFolders();
			}
			// Walks from the target up through the parent ids. For example, moving A under its
			// child B visits B, then A, finds A's own id, and refuses.
			for (Folder p = (Folder)to; !refused && p != null; p = p.getFldId() == null ? null : Context.storage.getFolder(p.getFldId()))
				refused = p.getId().equals(folder.getId());
			if (refused) {
				AlertDialog.showWarningDialog(Strings.getString("MainFrame.cannotHoldsFolders"));
				return;
			}
			if (folder instanceof IFolder) {	//moved on the server by renaming, as IMAPContext.operateFolder renames
				IFolder iFolder = (IFolder)folder;
				dornelix.core.mail.MailBean mailBean = IMAPContext.getMailBean(Context.storage.getAccount(iFolder.acntId), false);
				if (mailBean == null) return;
				javax.mail.Folder src = mailBean.getStore().getFolder(iFolder.fullName);
				// The new server name is the target's full name, the store separator and the
				// folder's short name. For example, target "X" with separator "/" and name "Y"
				// gives "X/Y".
				javax.mail.Folder dst = mailBean.getStore().getFolder(((IFolder)to).fullName + src.getSeparator() + src.getName());
				if (!src.renameTo(dst)) return;
				// The subscription state is copied to the renamed folder, and the stored full name
				// is updated to the server's new name.
				dst.setSubscribed(iFolder.subscr == IFolder.SUBSCR_ON);
				iFolder.fullName = dst.getFullName();
			}
			// The parent link is stored in the record type that matches the folder, then folders
			// are reloaded and the tree is rebuilt.
			folder.setFldId(((Folder)to).getId());
			if (folder instanceof IFolder) Context.storage.saveImapFolder((IFolder)folder);
			else Context.storage.saveFolder(folder);
			Context.loadFolders();
			updateTree();
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	private JMenuItem getJmiFldDelete() {
		if (jmiFldDelete == null) {
			jmiFldDelete = new JMenuItem();
			jmiFldDelete.setText(Strings.getString("menuDelete"));
			jmiFldDelete.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					jmiFldDelete_actionPerformed(e);
				}
			});
		}
		return jmiFldDelete;
	}
	
	/**
	 * Deletes a folder after confirmation. An IMAP folder is deleted on the server first, then any
	 * stored messages and the local record, and the tree node is removed.
	 */
	public void folderDelete(DefaultMutableTreeNode dmtn) {
		if (dmtn == null) return;
		if (!(dmtn.getUserObject() instanceof Folder)) return;
		
		boolean startTimer = false;
		try {
			Folder folder = (Folder)dmtn.getUserObject();
			// The folder name goes through quoteReplacement so a '$' in it is inserted literally.
			if (AlertDialog.showConfirmDialog(Strings.getString("FoldersFrame.deleteFolder").replaceFirst("\\$1",Matcher.quoteReplacement(folder.getDisplayName())),AlertDialog.OK_CANCEL_OPTION) != AlertDialog.OK_OPTION) return;
			
			IFolder iFolder = getCurrentImapFolder();
			
			if (iFolder != null) {
				try {
					// The IMAP record used here comes from the current tree selection, not from
					// dmtn, so dmtn is expected to be the selected node.
					IMAPContext.operateFolder(iFolder,IMAPContext.FOLDER_DELETE);
				} catch (FolderNotFoundException fnfe) {
					// A folder already gone from the server can still be removed locally if the
					// user agrees. No keeps everything.
					if (AlertDialog.showConfirmDialog(
						Strings.getString("MainFrame.deleteMissIFolder").replaceFirst("\\$name",Matcher.quoteReplacement(iFolder.name)),
						AlertDialog.YES_NO_OPTION) == AlertDialog.NO_OPTION) return;
				}
			}
			
			if (!Context.storage.isFolderEmpty(folder.getId())) {
				// Content of an IMAP folder is removed without a second question. A local folder
				// asks first, and No leaves the folder as it is.
				if (iFolder != null || AlertDialog.showConfirmDialog(Strings.getString("FoldersFrame.folderNotEmpty"),AlertDialog.YES_NO_OPTION) == AlertDialog.YES_OPTION) {
					// The periodic timer is paused while content is deleted, and the finally block
					// restarts it only if this call stopped it.
					startTimer = stopTimer();
					Context.storage.deleteFolderContent(folder.getId());
				} else
					return;
			}
			
			Context.storage.deleteFolder(folder.getId());

			dmtn.removeFromParent();
			updateFldNewMsgInfo();
			Context.loadFolders();	//reload the special folders (the deleted one may have been one of them)

			listMessages();
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		} finally {
			// Runs on every exit path, including errors and early returns after the timer was
			// stopped.
			if (startTimer)
				startTimer();
		}
	}

	void jmiFldDelete_actionPerformed(java.awt.event.ActionEvent e) {
		if (jTreeFolders.getSelectionPath() == null) return;
		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)jTreeFolders.getSelectionPath().getLastPathComponent();
		folderDelete(dmtn);
	}

	/**
	 * Returns whether a running timer was stopped, so the caller knows whether to restart it.
	 */
	public boolean stopTimer() {
		if (timer != null && timer.isRunning()) {
			timer.stop();
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false without change when the timer is already running.
	 */
	public boolean startTimer() {
		if (timer != null && timer.isRunning()) return false;
		timer.start();
		return true;
	}
	
	private JMenuItem getJmiFldProps() {
		if (jmiFldProps == null) {
			jmiFldProps = new JMenuItem();
			jmiFldProps.setText(Strings.getString("menuProperties"));
			jmiFldProps.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					jmiFldProps_actionPerformed(e);
				}
			});
		}
		return jmiFldProps;
	}
	
	/**
	 * Opens the folder form in edit mode for a Folder node. Other nodes are ignored.
	 */
	public void folderProperties(DefaultMutableTreeNode dmtn) {
		if (dmtn == null) return;
		if (!(dmtn.getUserObject() instanceof Folder)) return;
		
		FolderFormFrame fff = new FolderFormFrame();
		fff.editFolder(jTreeFolders,dmtn);
		fff.setVisible(true);
	}
	
	void jmiFldProps_actionPerformed(java.awt.event.ActionEvent e) {
		if (jTreeFolders.getSelectionPath() == null) return;
		DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)jTreeFolders.getSelectionPath().getLastPathComponent();
		folderProperties(dmtn);
	}
	
	/**
	 * Refreshes the status bar and the bottom pane for the selection. With no selection it shows
	 * the folder card. With a selection it shows either the inline preview of a complete message
	 * or the HTML summary.
	 */
	void showFolderMessageInfo() {
		refreshStatusBarText(false);
		
		int row = jTableMessages.getSelectedRow();
		// getSelectedRow gives the first selected row, so a multiple selection previews its top
		// row.
		if (row == -1) {
			showFolderInfo();
			return;
		}

		MessageRow mr = mtm.getMessageRowAt(row);
		try {
			if (Context.isShowMessageInline()) {
				// Only rows with the full message stored (HDR_COMPLETE) get the inline preview.
				// Other rows fall back to the summary card.
				if (mr.hdr == MessageRow.HDR_COMPLETE) {
					//put the message view in the bottom, if it isn't there
					if (!(MessagesSplit.getBottomComponent() instanceof MessageView)) {
						if (messageView == null)	//create the view only when needed
							messageView = new MessageView();
						int divPos = MessagesSplit.getDividerLocation();
						MessagesSplit.setBottomComponent(messageView);
						MessagesSplit.setDividerLocation(divPos);
					}
					messageView.showMessageRow(mr);
					// Only the table copy is marked seen, so the row redraws as read. This code
					// stores nothing.
					if (!mr.sfSeen)
						mtm.getMessageRowAt(row).sfSeen = true;
					// The show-pictures menu item follows whether the previewed message has
					// pictures.
					checkShowPics();
				}
				//otherwise show the info panel with the message info
				else {
					if (!(MessagesSplit.getBottomComponent() instanceof JScrollPane)) {
						int divPos = MessagesSplit.getDividerLocation();
						MessagesSplit.setBottomComponent(getFolderMessageInfoScroll());
						MessagesSplit.setDividerLocation(divPos);
					}
					showMessageInfo(mr);
				}
			} else
				showMessageInfo(mr);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * HTML summary of one row, with each field cut to 255 characters by getSubstring. Addresses
	 * are rendered as HTML address lists and the subject is escaped.
	 */
	private void showMessageInfo(MessageRow mr) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><body>\n");
		sb.append("<table border=\"0\">\n");
		sb.append("<tr><td align=\"center\" valign=\"center\">\n");
		sb.append("<img width=\"96\" height=\"96\" src=\"").append("file://").append(Context.homeDir).append("pics/letter.jpg\">\n");
		sb.append("</td>\n");
		sb.append("<td>\n");
		sb.append("<font face=\"Tahoma, Arial, Verdana\" size=\"3\" color=\"#ffffff\">\n");
		
		// The displayed folder name comes from storage by the row's folderId, so search results
		// show each message's own folder.
		sb.append("<strong>").append(Strings.getString("MessageFrame.from")).append("</strong> ").append(MailUtils.getHtmlAddressList(getSubstring(mr.addrFrom,-1),null)).append("<br>\n");
		sb.append("<strong>").append(Strings.getString("MessageFrame.to")).append("</strong> ").append(MailUtils.getHtmlAddressList(getSubstring(mr.addrTo,-1),null)).append("<br>\n");
		sb.append("<strong>").append(Strings.getString("MessageFrame.subject")).append("</strong> ").append(MessageView.escapeText(getSubstring(mr.subject,-1))).append("<br>\n");
		sb.append("<strong>").append(Strings.getString("MessageFrame.sentDate")).append("</strong> ").append(getSubstring(mr.getSentDateDMY(),-1)).append(",   \n");
		sb.append("<strong>").append(Strings.getString("MessageFrame.receivedDate")).append("</strong> ").append(getSubstring(ComUtils.nvl(mr.getReceivedDateDMY()),-1)).append("<br>\n");
		sb.append("<strong>").append(Strings.getString("MessageFrame.msgSize")).append("</strong> ").append(getSubstring(ComUtils.getSizeString(mr.msgSize),-1)).append("<br>\n");
		
		sb.append("<strong>").append(Strings.getString("MessageFrame.folder")).append("</strong> ").append(getSubstring(Context.storage.getFolder(mr.folderId).getDisplayName(),-1)).append("<br>");
		
		sb.append("</font>\n");
		sb.append("</td></tr>\n");
		sb.append("</table\n");
		sb.append("</body></html>");
		folderInfoPane.setText(sb.toString());
		folderInfoPane.setCaretPosition(0);
	}
	
	public void MessageListSelectionEvent(ListSelectionEvent e) {
		showFolderMessageInfo();
	}
	
	/**
	 * maxLength -1 means the default of 255. Null text is returned unchanged.
	 */
	private String getSubstring(String text, int maxLength) {
		if (maxLength == -1) maxLength = 255;
		if (text != null && text.length() > maxLength)
			text = text.substring(0,maxLength);
		return text;
	}
	
	/**
	 * Applies a flag operation to the selected rows of the displayed IMAP folder. It returns false
	 * for non-IMAP folders, so the caller uses the local path, and true otherwise.
	 */
	protected boolean changeImapMessagesFlag(int[] rows, Flags.Flag flag, int operation) throws Exception {
		IFolder iFolder = getCurrentImapFolder();
		if (iFolder == null) return false;
		
		boolean offline = true;
		Account acnt = Context.storage.getAccount(iFolder.acntId);
		for (int i=rows.length-1; i>=0; i--) {	//backwards, as rows get removed
			MessageRow mr = mtm.getMessageRowAt(rows[i]);
			
			// A DM_NEW message that would end up with DELETED set is just deleted from local
			// storage and the table, with no server call.
			if (mr.dmStat == MessageRow.DM_NEW && mr.willFlagBeSet(Flags.Flag.DELETED,operation)) {
				Context.storage.deleteMessage(mr.id,false);
				mtm.removeRow(rows[i]);
				continue;
			}
			
			// The server is tried only when online. A failure that gonnaWorkOffline accepts leaves
			// the change local, and any other failure aborts the remaining rows.
			if (!Context.workOffline && acnt.isOnline())
				try {
					IMAPContext.operateMessages(iFolder,false,new String[] { mr.msgUid },operation,flag,null,null);
					offline = false;
				} catch (Exception exc) {
					if (!Context.gonnaWorkOffline(exc,acnt))
						throw exc;
				}
			
			// applyLocallyFlagChange is told whether the server was reached. The row state is then
			// saved and the table row refreshed.
			mr.applyLocallyFlagChange(flag,operation,offline);
			Context.storage.saveMessageState(mr);
			mtm.setMessageRowAt(mr,rows[i]);
		}
		
		if (!offline) try {	//commit the operation
			IMAPContext.operateFolder(iFolder,IMAPContext.FOLDER_CLOSE);
		} catch (Exception exc) {
			if (!Context.gonnaWorkOffline(exc,acnt))
				throw exc;
		}
		
		// Returns true even after a local-only change, because the IMAP folder case has been
		// handled.
		return true;
	}
	
	/**
	 * Single-message version used by deleteMessage. The folder is taken from the row itself, not
	 * from the tree, and the table is patched only if that folder is displayed.
	 */
	protected boolean changeImapMessageFlag(MessageRow mr, Flags.Flag flag, int operation) throws Exception {
		IFolder iFolder = Context.storage.getImapFolder(mr.folderId);
		if (iFolder == null) return false;
		
		boolean offline = true;
		Account acnt = Context.storage.getAccount(iFolder.acntId);
		// Same rule as the multi-row version: a DM_NEW message being deleted is removed locally
		// without contacting the server.
		if (mr.dmStat == MessageRow.DM_NEW && mr.willFlagBeSet(Flags.Flag.DELETED,operation)) {
			Context.storage.deleteMessage(mr.id,false);
			removeRowIfNeeded(mr);
		} else {

			if (!Context.workOffline && acnt.isOnline())
				try {
					IMAPContext.operateMessages(iFolder,true,new String[] { mr.msgUid },operation,flag,null,null);
					offline = false;
				} catch (Exception exc) {
					if (!Context.gonnaWorkOffline(exc,acnt))
						throw exc;
				}
			mr.applyLocallyFlagChange(flag,operation,offline);
			Context.storage.saveMessageState(mr);
			updateMessageIfNeeded(mr);
		}
		return true;
	}
	
	/**
	 * Sets, clears or toggles a flag on every selected row through MessageRow.changeMessageFlag. A
	 * DM_NEW message not yet marked deleted is removed outright when the flag is DELETED.
	 */
	protected synchronized void changeSelMsgFlag(Flags.Flag flag, int operation) {
		Cursor oldCursor = getCursor();
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			
			int[] rows = jTableMessages.getSelectedRows();
			IFolder iFolder = getCurrentImapFolder();
			
			for (int i=rows.length-1; i>=0; i--) {	//backwards, as rows get removed
				MessageRow mr = mtm.getMessageRowAt(rows[i]);
				if (mr.dmStat == MessageRow.DM_NEW && !mr.sfDel && flag == Flags.Flag.DELETED) {
					Context.storage.deleteMessage(mr.id,false);
					mtm.removeRow(rows[i]);
					continue;
				}
				

				// iFolder may be null for local folders, and changeMessageFlag receives it as is.
				mr.changeMessageFlag(iFolder,false,flag,operation);
				Context.storage.saveMessageState(mr);
				mtm.setMessageRowAt(mr,rows[i]);
			}
			Account acnt = null;
			if (iFolder != null)
				acnt = Context.storage.getAccount(iFolder.acntId);
			// The folder is closed to commit the changes on the server, except for DELETED flags,
			// and only when the account is online.
			if (!Context.workOffline && acnt != null && acnt.isOnline()
					&& flag != Flags.Flag.DELETED)
					try { //commit the operation
						IMAPContext.operateFolder(iFolder,IMAPContext.FOLDER_CLOSE);
					} catch (Exception exc) {
						if (!Context.gonnaWorkOffline(exc,acnt))
							throw exc;
					}
			
			// Only seen changes affect unread counters, so only they refresh the tree.
			if (flag == Flags.Flag.SEEN)
				updateFldNewMsgInfo();
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		} finally {
			setCursor(oldCursor);
		}
	}
	
	/**
	 * Marks, unmarks or toggles the selected messages for receiving and saves each row. Changes
	 * stop at the first failing row.
	 */
	protected synchronized void changeSelMsgHdr(int operation) {
		try {
			int[] rows = jTableMessages.getSelectedRows();
			for (int i=0; i<rows.length; i++) {
				MessageRow mr = mtm.getMessageRowAt(rows[i]);
				mr.changeMessageHdr(operation);
				Context.storage.saveMessageState(mr);
				mtm.setMessageRowAt(mr,rows[i]);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}
	
	/**
	 * Обновить количество и жирность непросмотренных писем и папки
	 */
	public void updateFldNewMsgInfo()
	{
		// Repaints the whole tree so the renderer reads fresh counters and bold states.
		jTreeFolders.updateUI();
	}
	
	private JMenuItem getJmiRules() {
		if (jmiRules == null) {
			jmiRules = new JMenuItem();
			jmiRules.setText(Strings.getString("MainFrame.rulesMenuItem"));
			jmiRules.addActionListener(new ActionListener() {
		        public void actionPerformed(ActionEvent e) {
		        	RulesFrame rf = new RulesFrame();
					rf.setVisible(true);
					rf.listRules();
		        }
		    });
		}
		return jmiRules;
    }

	private JMenu getJMenuDeliver() {
		if (jMenuDeliver == null) {
			jMenuDeliver = new JMenu();
			jMenuDeliver.setText(Strings.getString("MainFrame.menuDeliver"));
			jMenuDeliver.add(getJmiReceive());
			jMenuDeliver.add(getJMenuReceive());
			jMenuDeliver.add(getJmiReceiveAll());
			jMenuDeliver.add(getJmiSendAll());
			jMenuDeliver.addSeparator();
			jMenuDeliver.add(getJmiCancel());
		}
		return jMenuDeliver;
	}

	private JMenuItem getJmiReceiveAll() {
		if (jmiReceiveAll == null) {
			jmiReceiveAll = new JMenuItem();
			jmiReceiveAll.setText(Strings.getString("MainFrame.miReceiveAll"));
			jmiReceiveAll.addActionListener(new java.awt.event.ActionListener() {
		        public void actionPerformed(java.awt.event.ActionEvent e) {
		        	MailContext.callReceiveAll();
		        }
		    });
		}
		return jmiReceiveAll;
	}

	private JMenuItem getJmiSendAll() {
		if (jmiSendAll == null) {
			jmiSendAll = new JMenuItem();
			jmiSendAll.setText(Strings.getString("MainFrame.send"));
			jmiSendAll.addActionListener(new java.awt.event.ActionListener() {
		        public void actionPerformed(java.awt.event.ActionEvent e) {
		        	jmiSendAll_actionPerformed(e);
		        }
		    });
		}
		return jmiSendAll;
	}

	void jmiSendAll_actionPerformed(java.awt.event.ActionEvent e) {
		MailContext.sendFromOutbox();
	}

	/**
	 * The submenu is rebuilt each time it opens, so account changes show up without a restart.
	 */
	void jMenuReceive_menuSelected(MenuEvent e) {
		jMenuReceive.removeAll();
		ReceiveMenu = null;
		populateReceiveMenu();
	}
	
	/**
	 * Adds one item per account whose STATUS is not '2'. Each row gives id, name and a marker in
	 * its first three columns.
	 */
	private void populateReceiveMenu() {
		Vector acnts = null;
		try {
			// On a storage error the submenu stays empty, and the error is only printed.
			acnts = Context.storage.getAccountList("STATUS <> '2'",null);
		} catch (Exception exc) { exc.printStackTrace(); }
		
		if (acnts != null) {
			ReceiveMenu = new Hashtable(acnts.size());
			for (Enumeration en=acnts.elements();en.hasMoreElements();) {
				Vector row = (Vector)en.nextElement();
				String name = (String)row.elementAt(1);
				JMenuItem jmi = new JMenuItem(name);
				// Rows whose marker column is "D" (any case) get a check icon.
				if (((String)row.elementAt(2)).equalsIgnoreCase("D"))
					jmi.setIcon(Context.getImageIcon("check.png"));
				// The item itself is the key, so the shared listener finds the account id from the
				// event source.
				ReceiveMenu.put(jmi,row.elementAt(0));
				jmi.addActionListener(new java.awt.event.ActionListener() {
			        public void actionPerformed(java.awt.event.ActionEvent e) {
			        	jmiReceiveX_actionPerformed(e);
			        }
			    });
				jMenuReceive.add(jmi);
			}
		}
	}

	private JMenu getJMenuReceive() {
		if (jMenuReceive == null) {
			jMenuReceive = new JMenu();
			jMenuReceive.setText(Strings.getString("MainFrame.receive"));
			jMenuReceive.addMenuListener(new MenuListener() {
				public void menuCanceled(MenuEvent e) {
					
				}
				public void menuDeselected(MenuEvent e) {
					
				}
				public void menuSelected(MenuEvent e) {
					jMenuReceive_menuSelected(e);
				}
			});
		}
		return jMenuReceive;
	}
	
	/**
	 * Receives for the account of the clicked submenu item. An IMAP account whose folders are not
	 * loaded yet opens its folder list instead.
	 */
	void jmiReceiveX_actionPerformed(java.awt.event.ActionEvent e) {
		JMenuItem jmi = (JMenuItem)e.getSource();
		String id = (String)ReceiveMenu.get(jmi);
		Account acnt = null;
		try {
			acnt = Context.storage.getAccount(id);
			
			//IMAP account without loaded folders: show its folder list first
			if (!checkImapLoaded(acnt)) return;
		} catch (Exception exc)	{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
			return;
		}
		MailContext.callReceive(acnt,null,true);
	}
	/**
	 * Returns false and opens the IMAP folder list window when an IMAP account has no stored root
	 * folder. Otherwise it returns true and receiving may go on.
	 */
	private boolean checkImapLoaded(Account acnt) throws Exception {
		IMAPFoldersFrame iff = null;
		if (acnt.isImap() && Context.storage.getImapRootFolder(acnt.id) == null) {
			iff = new IMAPFoldersFrame();
			iff.setVisible(true);
			iff.setAccount(acnt);
			iff.listFolders();
			return false;
		}
		return true;
	}

	private JMenuItem getJmiReceive() {
		if (jmiReceive == null) {
			jmiReceive = new JMenuItem();
			jmiReceive.setText(Strings.getString("MainFrame.receive"));
			jmiReceive.addActionListener(new java.awt.event.ActionListener() {
		        public void actionPerformed(java.awt.event.ActionEvent e) {
		        	receiveDefault();
		        	
		        }
		    });
		}
		return jmiReceive;
	}

	/**
	 * Receives from the default account. With no default account it offers the accounts window,
	 * and for an unloaded IMAP account it opens its folder list.
	 */
	void receiveDefault() {
		Account acnt = null;
		try {
			acnt = Context.storage.getDefaultAccount();
			if (acnt == null) {
				if (AlertDialog.showConfirmDialog(Strings.getString("MainFrame.noAccount"),AlertDialog.OK_CANCEL_OPTION) != AlertDialog.OK_OPTION) return;
				showAccounts();
				return;
			}

			//IMAP account without loaded folders: show its folder list first
			if (!checkImapLoaded(acnt)) return;
		} catch (Exception exc)	{
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
			return;
		}
		MailContext.callReceive(acnt,null,true);
	}

	private JMenuItem getJmiInfo() {
		if (jmiInfo == null) {
			jmiInfo = new JMenuItem();
			jmiInfo.setText(Strings.getString("MainFrame.miTechInfo"));
			jmiInfo.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					jmiInfo_actionPerformed(e);
				}
			});
		}
		return jmiInfo;
	}

	void jmiInfo_actionPerformed(java.awt.event.ActionEvent e) {

		TechInfoFrame tif = new TechInfoFrame();
		tif.setModal(true);
		tif.setVisible(true);
	}

	private JMenuItem getJmiMsgInvertSel() {
		if (jmiMsgInvertSel == null) {
			jmiMsgInvertSel = new JMenuItem();
			jmiMsgInvertSel.setText(Strings.getString("MainFrame.miInvertSel"));
			jmiMsgInvertSel.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					invertSelection();
				}
			});
		}
		return jmiMsgInvertSel;
	}
	
	/**
	 * Selects the gaps between the selected rows. For example, with rows {2,5} selected out of 8,
	 * it selects 0-1, then 3-4, then 6-7.
	 */
	void invertSelection() {
		int[] rows = jTableMessages.getSelectedRows();
		jTableMessages.clearSelection();
		
		// firstRow is the first row after the previous selected one, and lastRow the row just
		// before the current one. An empty gap such as two adjacent selected rows gives lastRow <
		// firstRow and is skipped.
		int firstRow = 0;
		int lastRow = -1;
		for (int i=0; i<rows.length; i++) {
			lastRow = rows[i]-1;
			if (lastRow-firstRow >= 0)
				jTableMessages.addRowSelectionInterval(firstRow,lastRow);
			firstRow = rows[i]+1;
		}
		lastRow = jTableMessages.getRowCount()-1;
		if (lastRow-firstRow < 0) return;
		jTableMessages.addRowSelectionInterval(firstRow,lastRow);
	}

	/**
	 * Reloads the stored row for message id obj and refreshes the info pane. row is only a hint:
	 * when the row at that index has another id, the whole table is searched by id.
	 */
	public void updateRow(JTable jTable, int row, Object obj) {
		if (obj == null) return;
		if (jTable == null) jTable = jTableMessages;
		if (row == -1) return;
		
		int urow = -1;
		String objId = (String)obj;
		// The hint is used only if it is within the table. When no row has the id, nothing
		// happens.
		if (jTable.getRowCount() > row) {
			String id = mtm.getMessageRowAt(row).id;
			if (id.equals(objId)) urow = row;
		}
		
		if (urow == -1) {
			for (int i=0; i<jTable.getRowCount(); i++) {
				String id = mtm.getMessageRowAt(i).id;
				if (id.equals(objId)) {
					urow = i;
					break;
				}
			}
		}
		
		if (urow == -1) return;
		
		try {
			MessageRow mr = Context.storage.getMessageRow(objId);
			mtm.setMessageRowAt(mr,urow);
			// The info pane is refreshed for whatever row is selected, which may not be the
			// updated one.
			showFolderMessageInfo();
			
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	private JMenuItem getJmiSearchMessages() {
		if (jmiSearchMessages == null) {
			jmiSearchMessages = new JMenuItem();
			jmiSearchMessages.setText(Strings.getString("MainFrame.miSearch"));
			jmiSearchMessages.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					MsgSearchFrame msf = new MsgSearchFrame();
					msf.setParent(Context.mainFrame);
					msf.setVisible(true);
				}
			});
		}
		return jmiSearchMessages;
	}

	/**
	 * Runs a search from the search dialog in the common search folder: where is the SQL
	 * condition, and searchText an optional content search with progressBar for progress.
	 */
	public void searchMessages(String where, String searchText, JProgressBar progressBar) {
		SearchFolder searchFolder = (SearchFolder)sf.searchCommonTreeNode.getUserObject();

		TreePath treePath = new TreePath(sf.searchCommonTreeNode.getPath());
		TreePath selectionPath = jTreeFolders.getSelectionPath();

		// Selecting the node triggers a listing through the tree listener. The old condition is
		// cleared first so that this listing does not reuse stale search terms.
		if (selectionPath == null || !selectionPath.equals(treePath)) {
			searchFolder.commonSearchCondition = null;
			searchFolder.contentSearchText = null;
			searchFolder.progressBar = null;

			jTreeFolders.setSelectionPath(treePath);
			jTreeFolders.scrollPathToVisible(treePath);
		}
		searchFolder.commonSearchCondition = where;

		// Empty or null text means no content search, so the listing runs the SQL condition only.
		if (ComUtils.nvl(searchText).equals("")) searchText = null;
		searchFolder.contentSearchText = searchText;
		searchFolder.progressBar = progressBar;

		showFolderInfo();

		//content search (only if search text is given)
		if (searchFolder.contentSearchText != null) {
			// A content search runs listMessages on a SwingWorker thread so the progress bar can
			// update. A plain condition search runs directly.
			SwingWorker worker = new SwingWorker() {
	            public Object construct() {
					listMessages();
	            	return null;
	            }
	        };
	        worker.start();
		} else
			listMessages();
	}

	/**
	 * This method initializes jtfSearch	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getJtfSearch() {
		if (jtfSearch == null) {
			jtfSearch = new JTextField();
			jtfSearch.setPreferredSize(new java.awt.Dimension(220,20));
			jtfSearch.addKeyListener(new java.awt.event.KeyAdapter() {
				public void keyPressed(java.awt.event.KeyEvent e) {
					jtfSearch_keyPressed(e);
				}
			});
			TextPopup.registerComponent(jtfSearch);
		}
		return jtfSearch;
	}

	/**
	 * Enter in the field does the same as the search button.
	 */
	void jtfSearch_keyPressed(java.awt.event.KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER) jbSearch_actionPerformed();
	}

	/**
	 * This method initializes jbSearch	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getJbSearch() {
		if (jbSearch == null) {
			jbSearch = new JButton();
			jbSearch.setText(Strings.getString("searchButton"));
			jbSearch.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					jbSearch_actionPerformed();
				}
			});
			jbSearch.setPreferredSize(new java.awt.Dimension(90,20));
		}
		return jbSearch;
	}

	/**
	 * Builds a case-insensitive LIKE filter on sender, recipients, Cc and subject from the
	 * quick-search text and re-lists the current folder. Search folders reject it with a message.
	 */
	void jbSearch_actionPerformed() {
		if (getCurrentSearchFolder() != null) {
			AlertDialog.showInfoDialog(Strings.getString("MainFrame.noQuickSearch"));
			return;
		}

		// Upper-casing the text matches the UPPER() applied to each column. For example, "bob"
		// becomes '%BOB%'.
		String search = jtfSearch.getText().trim().toUpperCase();
		StringBuffer sb = new StringBuffer();
		if (!(search.equals(""))) {
			search = search.replace("'","''");	//escape quotes for the SQL literal
			// With O'NEIL as input, the escaped form O''NEIL keeps the whole term inside the
			// literal.
			sb.append("UPPER(ADDR_FROM) like '%").append(search).append("%'");
			sb.append(" or ");
			sb.append("UPPER(ADDR_TO) like '%").append(search).append("%'");
			sb.append(" or ");
			sb.append("UPPER(ADDR_CC) like '%").append(search).append("%'");
			sb.append(" or ");
			sb.append("UPPER(SUBJECT) like '%").append(search).append("%'");

		}
		// An empty field clears the filter, so the listing shows the whole folder again.
		if (sb.length() > 0) quickSearchStr = sb.toString(); else quickSearchStr = null;
		listMessages();
	}

	private JMenuItem getJmiMsgRefresh() {
		if (jmiMsgRefresh == null) {
			jmiMsgRefresh = new JMenuItem();
			jmiMsgRefresh.setText(Strings.getString("refreshMenuItem"));
			jmiMsgRefresh.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					listMessages();
				}
			});
		}
		return jmiMsgRefresh;
	}

	private JMenuItem getJmiSignatures() {
		if (jmiSignatures == null) {
			jmiSignatures = new JMenuItem();
			jmiSignatures.setText(Strings.getString("MainFrame.signatures"));
			jmiSignatures.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					SignaturesFrame sf = new SignaturesFrame();
					sf.setVisible(true);
					sf.listSignatures();
				}
			});
		}
		return jmiSignatures;
	}

	private JMenuItem getJmiMsgCodepage() {
		if (jmiMsgCodepage == null) {
			jmiMsgCodepage = new JMenuItem();
			jmiMsgCodepage.setText(Strings.getString("MainFrame.miCodepage"));
			jmiMsgCodepage.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					jmiMsgCodepage_actionPerformed(e);
				}
			});
		}
		return jmiMsgCodepage;
	}

	/**
	 * Re-decodes the selected messages with a codepage from the dialog. The parsed sender,
	 * recipients and subject are stored and each row is refreshed.
	 */
	void jmiMsgCodepage_actionPerformed(java.awt.event.ActionEvent e) {
		int[] rows = jTableMessages.getSelectedRows();
		if (rows.length == 0) return;

		String cp = CpDialog.selectCodepage();
		if (cp == null) return;
		// An empty choice or "Auto" is stored as null, which is passed on as no fixed codepage.
		if (cp.equals("") ||
				cp.equalsIgnoreCase("Auto")) cp = null;

		try {
			for (int i=0; i<rows.length; i++) {
				String id = mtm.getMessageRowAt(rows[i]).id;
				MimeMessage message = Context.storage.loadMessage(id);
				MessageHeader msg = Context.mailBean.getMessageHeader(message,cp);
				// The stored header fields are replaced by the ones decoded with the new codepage.
				Context.storage.setMessageCodepage(id,cp,msg.From,msg.To,msg.Subject);
				// The loop index is passed as the hint. updateRow falls back to searching by id
				// whenever the row at that index holds another message.
				updateRow(jTableMessages,i,id);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		}
	}

	private JMenuItem getJmiMsgExport() {
		if (jmiMsgExport == null) {
			jmiMsgExport = new JMenuItem();
			jmiMsgExport.setText(Strings.getString("MessageFrame.jmiMsgExport"));
			jmiMsgExport.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					jmiMsgExport_actionPerformed(e);
				}
			});
		}
		return jmiMsgExport;
	}

	/**
	 * Opens the modal export window. If periodic receiving is on, it is switched off in settings
	 * for the export and switched back on in the finally block, with a message each time.
	 */
	void jmiMsgExport_actionPerformed(java.awt.event.ActionEvent e) {
		boolean timerStopped = false;
		try {
			String oldValue = Context.getSettingsValue("receive_periodically");
			// Only a stored value of "true" (any case) pauses receiving, so timerStopped records
			// whether a restore is needed.
			if (oldValue.equalsIgnoreCase("true")) {
				Context.storage.setSettingsValue("receive_periodically",String.valueOf(false));

				timerStopped = true;
				updateTimer();

				AlertDialog.showInfoDialog(Strings.getString("MainFrame.autoReceiveStopped"));
			}

			MsgExportToFsFrame metff = new MsgExportToFsFrame();
			metff.setParent(this);
			metff.setModal(true);
			metff.setVisible(true);
		} catch (Exception exc) {
			AlertDialog.showErrorDialog(exc);
		} finally {
			// The restore runs even when the export window fails. Its own failure is reported
			// separately.
			if (timerStopped) try {
				Context.storage.setSettingsValue("receive_periodically",String.valueOf(true));
				updateTimer();

				AlertDialog.showInfoDialog(Strings.getString("MainFrame.autoReceiveStarted"));
			} catch (Exception exc) {
				exc.printStackTrace();
				AlertDialog.showErrorDialog(exc);
			}
		}
	}

	private JMenuItem getJmiMsgShowPics() {
		if (jmiMsgShowPics == null) {
			jmiMsgShowPics = new JMenuItem();
			jmiMsgShowPics.setText(Strings.getString("menuItemShowPics"));
			jmiMsgShowPics.setEnabled(false);
			jmiMsgShowPics.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					messageView.showPics();
					checkShowPics();
				}
			});
		}
		return jmiMsgShowPics;
	}
	
	/**
	 * Enables the show-pictures item only when the current inline view reports pictures.
	 */
	private void checkShowPics() {
		if (messageView.hasPics())
			jmiMsgShowPics.setEnabled(true);
		else
			jmiMsgShowPics.setEnabled(false);
	}

	private JMenuItem getJmiMsgDeleteNoTrash() {
		if (jmiMsgDeleteNoTrash == null) {
			jmiMsgDeleteNoTrash = new JMenuItem();
			jmiMsgDeleteNoTrash.setText(Strings.getString("MainFrame.deleteNoTrash"));
			jmiMsgDeleteNoTrash.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Permanent deletion needs an explicit Yes. Any other answer leaves the
					// messages alone.
					if (AlertDialog.showConfirmDialog(Strings.getString("MainFrame.deleteNoTrashConfirm"),AlertDialog.YES_NO_OPTION) == AlertDialog.YES_OPTION)
						deleteMessages(true, MessageRow.MESSAGES_FLAGS_TOGGLE);
				}
			});
		}
		return jmiMsgDeleteNoTrash;
	}

	private JMenuItem getJmiSqlQuery() {
		if (jmiSqlQuery == null) {
			jmiSqlQuery = new JMenuItem();
			jmiSqlQuery.setText(Strings.getString("MainFrame.miSqlQuery"));
			jmiSqlQuery.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					SqlFrame sf = new SqlFrame();
					sf.setVisible(true);
				}
			});
		}
		return jmiSqlQuery;
	}

	private JMenuItem getJmiForward() {
		if (jmiForward == null) {
			jmiForward = new JMenuItem();
			jmiForward.setText(Strings.getString("MainFrame.forward"));
			jmiForward.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					int[] rows = jTableMessages.getSelectedRows();
					// The forward window opens only when at least one message is selected. It is
					// given no rows here.
					if (rows.length == 0) return;

					MassFwdFrame mff = new MassFwdFrame();
					mff.setVisible(true);
				}
			});
		}
		return jmiForward;
	}
	
	private JMenuItem getJmiImapSubscr() {
		if (jmiImapSubscr == null) {
			jmiImapSubscr = new JMenuItem();
			jmiImapSubscr.setText(Strings.getString("MainFrame.showImapSubscr"));
			jmiImapSubscr.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Opens the subscription window for the account of the selected IMAP folder.
					// Other selections do nothing.
					Object cto = getCurrentTreeObject();
					if (!(cto instanceof IFolder)) return;
					IFolder iFolder = (IFolder)cto;
					
					try {
						Account acnt = Context.storage.getAccount(iFolder.acntId);
						IMAPFoldersFrame iff = new IMAPFoldersFrame();
						iff.setVisible(true);
						iff.setAccount(acnt);
						iff.listFolders();
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
			});
		}
		return jmiImapSubscr;
	}
	
	private JMenuItem getJmiImapExpunge() {
		if (jmiImapExpunge == null) {
			jmiImapExpunge = new JMenuItem();
			jmiImapExpunge.setText(Strings.getString("MainFrame.expungeIFolder"));
			jmiImapExpunge.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					jmiImapExpunge_actionPerformed(e);
				}
			});
		}
		return jmiImapExpunge;
	}

	/**
	 * Permanently removes messages marked deleted in the selected IMAP folder, after confirmation:
	 * first on the server, then in storage, then in the table.
	 */
	void jmiImapExpunge_actionPerformed(java.awt.event.ActionEvent e) {
		boolean startTimer = false;
		try {
			
			IFolder iFolder = getCurrentImapFolder();
			
			if (iFolder == null) return;
			if (AlertDialog.showConfirmDialog(Strings.getString("MainFrame.expungeConfirm").replaceFirst("\\$1",Matcher.quoteReplacement(iFolder.getName())),AlertDialog.OK_CANCEL_OPTION) != AlertDialog.OK_OPTION) return;

			// The server expunge comes first. If it fails, local storage and the table keep the
			// marked rows.
			IMAPContext.operateFolder(iFolder,IMAPContext.FOLDER_EXPUNGE);
			Context.storage.expungeImapFolder(iFolder.getId());
			expungeFolder(iFolder);
			updateFldNewMsgInfo();
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		} finally {
			if (startTimer)
				startTimer();
		}
	}


	private JMenu getJmMsgToggle() {
		if (jmMsgToggle == null) {
			jmMsgToggle = new JMenu();
			jmMsgToggle.setText(Strings.getString("MessageRow.toggleMenu"));
			jmMsgToggle.add(getJmiMsgTglSeen());
			jmMsgToggle.add(getJmiMsgTglReceive());
			jmMsgToggle.add(getJmiMsgTglFlag());
		}
		return jmMsgToggle;
	}

	private JMenuItem getJmiMsgTglSeen() {
		if (jmiMsgTglSeen == null) {
			jmiMsgTglSeen = new JMenuItem();
			jmiMsgTglSeen.setText(Strings.getString("MessageRow.toggleSeen"));
			jmiMsgTglSeen.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					changeSelMsgFlag(Flags.Flag.SEEN,MessageRow.MESSAGES_FLAGS_TOGGLE);
				}
			});
		}
		return jmiMsgTglSeen;
	}

	private JMenuItem getJmiMsgTglFlag() {
		if (jmiMsgTglFlag == null) {
			jmiMsgTglFlag = new JMenuItem();
			jmiMsgTglFlag.setText(Strings.getString("MessageRow.toggleFlag"));
			jmiMsgTglFlag.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					changeSelMsgFlag(Flags.Flag.FLAGGED,MessageRow.MESSAGES_FLAGS_TOGGLE);
				}
			});
		}
		return jmiMsgTglFlag;
	}

	private JMenuItem getJmiMsgTglReceive() {
		if (jmiMsgTglReceive == null) {
			jmiMsgTglReceive = new JMenuItem();
			jmiMsgTglReceive.setText(Strings.getString("MessageRow.toggleReceive"));
			jmiMsgTglReceive.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					changeSelMsgHdr(MessageRow.MESSAGES_FLAGS_TOGGLE);
				}
			});
		}
		return jmiMsgTglReceive;
	}

	private JMenuItem getJmiWorkOffline() {
		if (jmiWorkOffline == null) {
			jmiWorkOffline = new JMenuItem();
			jmiWorkOffline.setText(Strings.getString("MainFrame.workOffline"));
			// The initial icon reflects the offline state at startup.
			jmiWorkOffline.setIcon(Context.workOffline ?
					Context.getImageIcon("check.png") : null);
			jmiWorkOffline.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					try {
						// Toggles offline mode through Context. The icon is updated only if the
						// switch succeeds.
						Context.setWorkOffline(!Context.workOffline);
						jmiWorkOffline.setIcon(Context.workOffline ?
								Context.getImageIcon("check.png") : null);
					} catch (Exception exc) {
						exc.printStackTrace();
						AlertDialog.showErrorDialog(exc);
					}
				}
			});
		}
		return jmiWorkOffline;
	}

	private JMenuItem getJmiCopyMsgs() {
		if (jmiCopyMsgs == null) {
			jmiCopyMsgs = new JMenuItem();
			jmiCopyMsgs.setText(Strings.getString("MainFrame.copyMenuItem"));
			jmiCopyMsgs.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					callMoveMessages(true);
				}
			});
		}
		return jmiCopyMsgs;
	}

	private JMenuItem getJmiColLayout() {
		if (jmiColLayout == null) {
			jmiColLayout = new JMenuItem();
			jmiColLayout.setText(Strings.getString("MainFrame.miColumnsLayout"));
			jmiColLayout.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					MsgColLayoutFrame mclf = new MsgColLayoutFrame();
					mclf.setVisible(true);
					mclf.listColumnsAll();
					mclf.listColumnsSel();
				}
			});
		}
		return jmiColLayout;
	}

	private JMenuItem getJmiCancel() {
		if (jmiCancel == null) {
			jmiCancel = new JMenuItem();
			jmiCancel.setText(Strings.getString("MainFrame.cancelDelivery"));
			jmiCancel.setEnabled(false);
			jmiCancel.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Only sets the flag. Delivery code is expected to check isDeliveryCanceled
					// and stop.
					cancelDelivery = true;
					jmiCancel.setEnabled(false);
				}
			});
		}
		return jmiCancel;
	}
	
	/**
	 * Called when a receive starts: raises the counter, switches to the active icon and shows the
	 * operation text on the progress bar.
	 */
	public synchronized void incReceiving(String operStr) {
		threadsRec++;
		
		jlStatRec.setText(":"+threadsRec);
		jlStatRec.setIcon(Context.getImageIcon("recact.gif"));
		jpbStatus.setString(operStr);
	}
	
	public synchronized void incSending(String operStr) {
		threadsSend++;
		
		jlStatSend.setText(":"+threadsSend);
		jlStatSend.setIcon(Context.getImageIcon("sendact.gif"));
		jpbStatus.setString(operStr);
	}
	
	/**
	 * The counter never goes below 0. The idle icon returns only when no receive is left, and the
	 * status bar date is set to now.
	 */
	public synchronized void decrReceiving() {
		if (threadsRec != 0) threadsRec--;

		jlStatRec.setText(":"+threadsRec);
		if (threadsRec == 0)
			jlStatRec.setIcon(Context.getImageIcon("recgr.gif"));
		
		refreshStatusBarText(true);
	}
	
	/**
	 * Same as decrReceiving for sending, except that the status bar text is not refreshed.
	 */
	public synchronized void decrSending() {
		if (threadsSend != 0) threadsSend--;

		jlStatSend.setText(":"+threadsSend);
		if (threadsSend == 0)
			jlStatSend.setIcon(Context.getImageIcon("sendgr.gif"));
	}
	
	/**
	 * Brings the window forward. A minimised window is restored through Context. Otherwise
	 * always-on-top is switched on and off again, which raises the window without leaving it
	 * pinned.
	 */
	public void placeOnTop() {
		if ((getExtendedState() & ICONIFIED) == ICONIFIED)
			Context.deiconify(this);
		else {
			setAlwaysOnTop(true);
			setAlwaysOnTop(false);
		}
	}
	
	private JMenuItem getJmiSaveAllAtt() {
		if (jmiSaveAllAtt == null) {
			jmiSaveAllAtt = new JMenuItem();
			jmiSaveAllAtt.setText(Strings.getString("MainFrame.saveAllAtt"));
			jmiSaveAllAtt.addActionListener(new java.awt.event.ActionListener() {
		        public void actionPerformed(java.awt.event.ActionEvent e) {
		        	callSaveAllAtt();
				}
			});
		}
		return jmiSaveAllAtt;
	}
	
	/**
	 * Saves the attachments of all selected messages into a chosen directory and reports the
	 * totals of saved and skipped files.
	 */
	protected synchronized void callSaveAllAtt() {
		Cursor oldCursor = getCursor();
		try {
			File dir = Context.dirOpenDialog(this);
			// A cancelled directory choice does nothing and shows no message.
			if (dir != null) {
				ReceivingResult result = new ReceivingResult();
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
				
				int[] rows = jTableMessages.getSelectedRows();
				for (int i=0; i<rows.length; i++) {
					MessageRow mr = mtm.getMessageRowAt(rows[i]);
					// Rows whose body was never downloaded have no attachments to save and are
					// skipped.
					if (mr.isHeader()) continue;
					dornelix.core.mail.Message olivaMessage = Context.mailBean.getMessage(Context.storage.loadMessage(mr.id),mr.codepage);
					//store all attachments of the message
					result.append(MessageContext.saveAllAtt(olivaMessage,MessageContext.extractAttachmets(olivaMessage),dir));
				}

				// The report counts come from ReceivingResult, accumulated over all messages. The
				// skipped count is mentioned only when it is above zero.
				if (result.skipped > 0)
					AlertDialog.showInfoDialog(Strings.getString("MessageFrame.filesSavedSkipped").replaceAll("\\$1",String.valueOf(result.received)).replaceAll("\\$2",String.valueOf(result.skipped)));
				else
					AlertDialog.showInfoDialog(Strings.getString("MessageFrame.filesSaved").replaceAll("\\$1",String.valueOf(result.received)));
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			AlertDialog.showErrorDialog(exc);
		} finally {
			setCursor(oldCursor);
		}
	}
	
	/**
	 * Popup for the message table with set and clear items for seen, receive mark and flag. It
	 * acts on the row selected when the popup opened.
	 */
	final JPopupMenu getJPopupMenuMessages() {
		if (jPopupMenuMessages == null) {
			jPopupMenuMessages = new JPopupMenu();
			jPopupMenuMessages.add(getJmiSetSeen());
			jPopupMenuMessages.add(getJmiSetUnseen());
			jPopupMenuMessages.add(getJmiSetReceive());
			jPopupMenuMessages.add(getJmiUnsetReceive());
			jPopupMenuMessages.add(getJmiSetFlag());
			jPopupMenuMessages.add(getJmiUnsetFlag());
		}
		return jPopupMenuMessages;
	}

	private JMenuItem getJmiSetSeen() {
		if (jmiSetSeen == null) {
			jmiSetSeen = new JMenuItem();
			jmiSetSeen.setText(Strings.getString("MainFrame.msgPopSetSeen"));
			jmiSetSeen.setIcon(Context.getImageIcon("seen.gif"));
			jmiSetSeen.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Set, clear and toggle all go through changeSelMsgFlag. Only the operation
					// constant differs between these items.
					changeSelMsgFlag(Flags.Flag.SEEN,MessageRow.MESSAGES_FLAGS_SET);
				}
			});
		}
		return jmiSetSeen;
	}

	private JMenuItem getJmiSetUnseen() {
		if (jmiSetUnseen == null) {
			jmiSetUnseen = new JMenuItem();
			jmiSetUnseen.setText(Strings.getString("MainFrame.msgPopUnsetSeen"));
			jmiSetUnseen.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					changeSelMsgFlag(Flags.Flag.SEEN,MessageRow.MESSAGES_FLAGS_UNSET);
				}
			});
		}
		return jmiSetUnseen;
	}

	private JMenuItem getJmiSetReceive() {
		if (jmiSetReceive == null) {
			jmiSetReceive = new JMenuItem();
			jmiSetReceive.setText(Strings.getString("MainFrame.msgPopSetReceive"));
			jmiSetReceive.setIcon(Context.getImageIcon("recact.gif"));
			jmiSetReceive.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					changeSelMsgHdr(MessageRow.MESSAGES_FLAGS_SET);
				}
			});
		}
		return jmiSetReceive;
	}

	private JMenuItem getJmiUnsetReceive() {
		if (jmiUnsetReceive == null) {
			jmiUnsetReceive = new JMenuItem();
			jmiUnsetReceive.setText(Strings.getString("MainFrame.msgPopUnsetReceive"));
			jmiUnsetReceive.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					changeSelMsgHdr(MessageRow.MESSAGES_FLAGS_UNSET);
				}
			});
		}
		return jmiUnsetReceive;
	}

	private JMenuItem getJmiSetFlag() {
		if (jmiSetFlag == null) {
			jmiSetFlag = new JMenuItem();
			jmiSetFlag.setText(Strings.getString("MainFrame.msgPopSetFlag"));
			jmiSetFlag.setIcon(Context.getImageIcon("flagged.gif"));
			jmiSetFlag.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					changeSelMsgFlag(Flags.Flag.FLAGGED,MessageRow.MESSAGES_FLAGS_SET);
				}
			});
		}
		return jmiSetFlag;
	}

	private JMenuItem getJmiUnsetFlag() {
		if (jmiUnsetFlag == null) {
			jmiUnsetFlag = new JMenuItem();
			jmiUnsetFlag.setText(Strings.getString("MainFrame.msgPopUnsetFlag"));
			jmiUnsetFlag.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					changeSelMsgFlag(Flags.Flag.FLAGGED,MessageRow.MESSAGES_FLAGS_UNSET);
				}
			});
		}
		return jmiUnsetFlag;
	}
}
