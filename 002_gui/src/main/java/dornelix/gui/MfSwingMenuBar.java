/*
 * Builds the Swing menu bar of one message window and routes each menu command back to that
 * window. getMenuBar assembles File, Action, View and Navigation in that order, and each menu
 * pulls its items from cached getters. Most listeners call a handler on the MessageFrame mf; Move
 * calls the main frame, and the charset items are handled in this class. The charset commands turn
 * the clicked item's label back into a codepage and hand it to mf.messageView. The public methods
 * let the frame enable or disable items and groups of items after the bar is bound.
 */
package dornelix.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Swing implementation of IMfMenuBar for one MessageFrame. Every menu and item is built lazily by
 * its getter, so its field stays null until that getter runs. bindToMessageFrame builds the whole
 * tree through getMenuBar and must run before checkShowPics, hideButtons or any of the
 * _setEnabled methods, which use the fields directly and throw NullPointerException otherwise.
 */
public class MfSwingMenuBar implements IMfMenuBar {
	private javax.swing.JMenu jMenuFile = null;

	private javax.swing.JMenuItem jmiInBrowser = null;

	private javax.swing.JMenuItem jmiClose = null;

	private javax.swing.JMenuItem jmiSource = null;

	private javax.swing.JMenu jMenuAction = null;

	private javax.swing.JMenuItem jmiFwdPartly = null;

	private javax.swing.JMenuItem jmiFwdAtt = null;

	private javax.swing.JMenuItem jmiReply = null;

	private javax.swing.JMenu jMenuView = null;

	private javax.swing.JMenuItem jmiTextHtml = null;

	private javax.swing.JMenu jMenuCharset = null;

	private javax.swing.JMenuItem jmiSaveAs = null;

	private javax.swing.JMenu jMenuNavigation = null;

	private javax.swing.JMenuItem jmiNext = null;

	private javax.swing.JMenuItem jmiPrev = null;

	private javax.swing.JMenuItem jmiDelete = null;

	private javax.swing.JMenuItem jmiFirst = null;

	private javax.swing.JMenuItem jmiLast = null;

	private javax.swing.JMenuItem jmiMove = null;

	private javax.swing.JMenuItem jmiCurrent = null;
	
	private javax.swing.JMenuItem jmiAutoCp = null;

	private javax.swing.JMenu jMenuNotify = null;

	private javax.swing.JMenuItem jmiRNSend = null;

	private javax.swing.JMenuItem jmiRNSendInter = null;

	private javax.swing.JMenuItem jmiSaveAllAtt = null;

	private javax.swing.JMenuItem miShowPics = null;

	/**
	 * The window this bar serves. Every listener except Move reaches it, so it must be non-null
	 * before any item is clicked or checkShowPics runs.
	 */
	private MessageFrame mf = null;

	/**
	 * Root of the tree. Because it is cached, repeated bindToMessageFrame calls install this same
	 * instance.
	 */
	private javax.swing.JMenuBar menuBar = null;

	private javax.swing.JMenu jMenuFwd = null;

	private javax.swing.JMenuItem jmiFwdInPlace = null;

	private JMenuItem miOpenReplied = null;

/**
 * Only stores the frame, so the menu tree does not exist yet.
 */
public MfSwingMenuBar(MessageFrame mf) {
		super();
		this.mf = mf;
	}

	
	/**
	 * This method initializes jmiSaveAllAtt
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiSaveAllAtt() {
		// The listener is attached only inside this null check, so repeated calls return the same
		// item with exactly one listener. A Swing component has one parent, so adding this item to
		// a second menu would move it out of File.
		if (jmiSaveAllAtt == null) {
			jmiSaveAllAtt = new javax.swing.JMenuItem();
			jmiSaveAllAtt.setText(Strings.getString("menuSaveAllAtt"));
			jmiSaveAllAtt.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiSaveAllAtt_actionPerformed(e);
				}
			});
		}
		return jmiSaveAllAtt;
	}

	/**
	 * This method initializes jmiRNSendInter
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiRNSendInter() {
		if (jmiRNSendInter == null) {
			jmiRNSendInter = new javax.swing.JMenuItem();
			jmiRNSendInter.setText(Strings
					.getString("MessageFrame.miRNSendInter"));
			jmiRNSendInter.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiRNSendInter_actionPerformed(e);
				}
			});
		}
		return jmiRNSendInter;
	}

	/**
	 * This method initializes jmiRNSend
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiRNSend() {
		if (jmiRNSend == null) {
			jmiRNSend = new javax.swing.JMenuItem();
			jmiRNSend.setText(Strings.getString("MessageFrame.miRNSend"));
			jmiRNSend.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiRNSend_actionPerformed(e);
				}
			});
		}
		return jmiRNSend;
	}

	/**
	 * This method initializes jMenuNotify
	 * 
	 * @return javax.swing.JMenu
	 */
	private javax.swing.JMenu getMenuNotify() {
		if (jMenuNotify == null) {
			// Disabling this menu in hideButtons blocks both read-notification items at once,
			// whichever of them are present.
			jMenuNotify = new javax.swing.JMenu();
			jMenuNotify.setText(Strings.getString("MessageFrame.miReadNotific"));
			jMenuNotify.add(getJmiRNSend());
			// The second read-notification item is added only when the language is not "en". In
			// English jmiRNSendInter is never created and stays null, so any new code touching it
			// must check for null.
			if (!Strings.getLanguage().equalsIgnoreCase("en")) jMenuNotify.add(getJmiRNSendInter());
		}
		return jMenuNotify;
	}

	/**
	 * This method initializes jmiAutoCp
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJmiAutoCp() {
		if (jmiAutoCp == null) {
			jmiAutoCp = new JMenuItem();
			jmiAutoCp.setText(Strings.getString("cpAuto"));
			jmiAutoCp.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// Shares its handler with the charset group items. miCharset_actionPerformed
					// recognises this item by identity and passes a null codepage instead of
					// looking up its label.
					miCharset_actionPerformed(e);
				}
				
			});
		}
		return jmiAutoCp;
	}

	/**
	 * This method initializes jmiCurrent
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiCurrent() {
		if (jmiCurrent == null) {
			jmiCurrent = new javax.swing.JMenuItem();
			jmiCurrent
					.setText(Strings.getString("MessageFrame.currMenuItem"));
			jmiCurrent.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiCurrent_actionPerformed(e);
				}
			});
		}
		return jmiCurrent;
	}

	/**
	 * This method initializes jmiMove
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiMove() {
		if (jmiMove == null) {
			jmiMove = new javax.swing.JMenuItem();
			jmiMove.setText(Strings.getString("MessageFrame.menuMove"));
			jmiMove.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Unlike the other items, Move calls the main window's callMoveMessages rather
					// than a handler on mf.
					Context.mainFrame.callMoveMessages(false);
				}
			});
		}
		return jmiMove;
	}

	/**
	 * This method initializes jmiLast
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiLast() {
		if (jmiLast == null) {
			jmiLast = new javax.swing.JMenuItem();
			jmiLast.setText(Strings.getString("MessageFrame.menuLast"));
			jmiLast.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiLast_actionPerformed(e);
				}
			});
		}
		return jmiLast;
	}

	/**
	 * This method initializes jmiFirst
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiFirst() {
		if (jmiFirst == null) {
			jmiFirst = new javax.swing.JMenuItem();
			jmiFirst.setText(Strings.getString("MessageFrame.menuFirst"));
			jmiFirst.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiFirst_actionPerformed(e);
				}
			});
		}
		return jmiFirst;
	}

	/**
	 * This method initializes jmiDelete
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiDelete() {
		if (jmiDelete == null) {
			jmiDelete = new javax.swing.JMenuItem();
			jmiDelete.setText(Strings.getString("MessageFrame.menuDelete"));
			jmiDelete.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiDelete_actionPerformed(e);
				}
			});
		}
		return jmiDelete;
	}

	/**
	 * This method initializes jmiPrev
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiPrev() {
		if (jmiPrev == null) {
			jmiPrev = new javax.swing.JMenuItem();
			jmiPrev.setText(Strings.getString("MainFrame.prevMenuItem"));
			jmiPrev.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiPrev_actionPerformed(e);
				}
			});
		}
		return jmiPrev;
	}

	/**
	 * This method initializes jmiNext
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiNext() {
		if (jmiNext == null) {
			jmiNext = new javax.swing.JMenuItem();
			jmiNext.setText(Strings.getString("MainFrame.nextMenuItem"));
			jmiNext.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiNext_actionPerformed(e);
				}
			});
		}
		return jmiNext;
	}

	/**
	 * This method initializes jMenuNavigation
	 * 
	 * @return javax.swing.JMenu
	 */
	private javax.swing.JMenu getMenuNavigation() {
		if (jMenuNavigation == null) {
			jMenuNavigation = new javax.swing.JMenu();
			jMenuNavigation.setText(Strings
					.getString("MainFrame.navigationMenu"));
			// Next, Prev and Current come first, then a separator, then First and Last.
			// jMenuNavigation_setEnabled switches access to all five at once through this menu.
			jMenuNavigation.add(getJmiNext());
			jMenuNavigation.add(getJmiPrev());
			jMenuNavigation.add(getJmiCurrent());
			jMenuNavigation.addSeparator();
			jMenuNavigation.add(getJmiFirst());
			jMenuNavigation.add(getJmiLast());
		}
		return jMenuNavigation;
	}

	/**
	 * This method initializes jmiSaveAs
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiSaveAs() {
		if (jmiSaveAs == null) {
			jmiSaveAs = new javax.swing.JMenuItem();
			jmiSaveAs.setText(Strings.getString("menuSaveAs"));
			jmiSaveAs.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiSaveAs_actionPerformed(e);
				}
			});
		}
		return jmiSaveAs;
	}

	/**
	 * This method initializes jmiTextHtml
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiTextHtml() {
		if (jmiTextHtml == null) {
			jmiTextHtml = new javax.swing.JMenuItem();
			// The label is a literal rather than a Strings lookup, so it reads the same in every
			// language.
			jmiTextHtml.setText("Text/Html");
			jmiTextHtml.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiTextHtml_actionPerformed(e);
				}
			});
		}
		return jmiTextHtml;
	}

	/**
	 * This method initializes miShowPics
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getMiShowPics() {
		if (miShowPics == null) {
			miShowPics = new JMenuItem();
			miShowPics.setText(Strings.getString("menuItemShowPics"));
			miShowPics.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					mf.miShowPics_actionPerformed(e);
				}
			});
			// Starts disabled. Within this class only checkShowPics turns it on, and only when the
			// message view reports pictures.
			miShowPics.setEnabled(false);
		}
		return miShowPics;
	}

	/**
	 * This method initializes jmiReply
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiReply() {
		if (jmiReply == null) {
			jmiReply = new javax.swing.JMenuItem();
			jmiReply.setText(Strings.getString("MessageFrame.menuReply"));
			jmiReply.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiReply_actionPerformed(e);
				}
			});
		}
		return jmiReply;
	}

	/**
	 * This method initializes jMenuView
	 * 
	 * @return javax.swing.JMenu
	 */
	private javax.swing.JMenu getMenuView() {
		if (jMenuView == null) {
			jMenuView = new javax.swing.JMenu();
			jMenuView.setText(Strings.getString("menuView"));
			jMenuView.add(getCharsetMenu());
			jMenuView.add(getJmiTextHtml());
			jMenuView.add(getMiShowPics());
		}
		return jMenuView;
	}

	/**
	 * This method initializes jmiFwdPartly
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiFwdPartly() {
		if (jmiFwdPartly == null) {
			jmiFwdPartly = new javax.swing.JMenuItem();
			jmiFwdPartly.setText(Strings.getString("MessageFrame.menuFwdPartly"));
			jmiFwdPartly.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiFwdPartly_actionPerformed(e);
				}
			});
		}
		return jmiFwdPartly;
	}

	/**
	 * This method initializes jmiFwdAtt
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiFwdAtt() {
		if (jmiFwdAtt == null) {
			jmiFwdAtt = new javax.swing.JMenuItem();
			jmiFwdAtt.setText(Strings.getString("MessageFrame.menuFwdAtt"));
			jmiFwdAtt.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiFwdAtt_actionPerformed(e);
				}
			});
		}
		return jmiFwdAtt;
	}

	/**
	 * This method initializes jMenuCharset
	 * 
	 * @return javax.swing.JMenu
	 */
	private javax.swing.JMenu getCharsetMenu() {
		if (jMenuCharset == null) {
			jMenuCharset = new javax.swing.JMenu();
			jMenuCharset.setText(Strings.getString("MessageFrame.menuCharset"));
			// The Auto item comes first, followed by one submenu per charset group. The group
			// names are passed as fixed labels, not through Strings.
			jMenuCharset.add(getJmiAutoCp());
			jMenuCharset.add(getCharsetGroupMenu("Global", Charsets.Global));
			jMenuCharset
					.add(getCharsetGroupMenu("WestEuropean",
							Charsets.WestEuropean));
			jMenuCharset
					.add(getCharsetGroupMenu("EastEuropean",
							Charsets.EastEuropean));
			jMenuCharset.add(getCharsetGroupMenu("EastAsian", Charsets.EastAsian));
			jMenuCharset.add(getCharsetGroupMenu("SeAndSwAsian",
					Charsets.SeAndSwAsian));
		}
		return jMenuCharset;
	}

	/**
	 * This method creates a submenu with one item per charset of the group
	 * 
	 * @return javax.swing.JMenu
	 */
	private javax.swing.JMenu getCharsetGroupMenu(String name,
			String[][] group) {
		// Unlike the getters, this builds a new submenu on every call and keeps no field. Each
		// group is built once only because getCharsetMenu calls it inside its own null check.
		javax.swing.JMenu result = new javax.swing.JMenu();
		result.setText(name);
		for (int i = 0; i < group.length; i++) {
			// Column 0 of each row serves both as the label and as the key that the click handler
			// hands to Charsets.getCpForName. A zero-length row throws
			// ArrayIndexOutOfBoundsException here, and an empty group yields an empty submenu.
			JMenuItem mi = new JMenuItem(group[i][0]);
			mi.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					miCharset_actionPerformed(e);
				}
			});
			result.add(mi);
		}
		return result;
	}

	/**
	 * This method initializes jMenuFile
	 * 
	 * @return javax.swing.JMenu
	 */
	private javax.swing.JMenu getMenuFile() {
		if (jMenuFile == null) {
			jMenuFile = new javax.swing.JMenu();
			jMenuFile.setText(Strings.getString("menuFile"));
			jMenuFile.add(getJmiInBrowser());
			jMenuFile.add(getJmiSource());
			jMenuFile.add(getJmiSaveAs());
			jMenuFile.add(getJmiSaveAllAtt());
			jMenuFile.add(getMiOpenReplied());
			jMenuFile.addSeparator();
			// The separator keeps Close apart from the message commands above it.
			jMenuFile.add(getJmiClose());
		}
		return jMenuFile;
	}

	/**
	 * This method initializes jmiInBrowser
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiInBrowser() {
		if (jmiInBrowser == null) {
			jmiInBrowser = new javax.swing.JMenuItem();
			jmiInBrowser.setText(Strings.getString("MessageFrame.menuInBrowser"));
			jmiInBrowser.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiInBrowser_actionPerformed(e);
				}
			});
		}
		return jmiInBrowser;
	}

	/**
	 * This method initializes jmiClose
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiClose() {
		if (jmiClose == null) {
			jmiClose = new javax.swing.JMenuItem();
			jmiClose.setText(Strings.getString("menuClose"));
			jmiClose.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Close takes no event handler on mf; it calls mf.disposeFrame directly.
					mf.disposeFrame();
				}
			});
		}
		return jmiClose;
	}

	/**
	 * This method initializes jmiSource
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getJmiSource() {
		if (jmiSource == null) {
			jmiSource = new javax.swing.JMenuItem();
			jmiSource.setText(Strings.getString("MessageFrame.menuSource"));
			jmiSource.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jmiSource_actionPerformed(e);
				}
			});
		}
		return jmiSource;
	}

	/**
	 * This method initializes jMenuAction
	 * 
	 * @return javax.swing.JMenu
	 */
	private javax.swing.JMenu getMenuAction() {
		if (jMenuAction == null) {
			jMenuAction = new javax.swing.JMenu();
			jMenuAction.setText(Strings.getString("MessageFrame.menuAction"));
			jMenuAction.add(getJmiReply());
			// Forward is a three-item submenu built by getJMenuFwd, followed by the
			// read-notification submenu. The separator below sets Delete and Move apart.
			jMenuAction.add(getJMenuFwd());
			jMenuAction.add(getMenuNotify());
			jMenuAction.addSeparator();
			jMenuAction.add(getJmiDelete());
			jMenuAction.add(getJmiMove());
		}
		return jMenuAction;
	}

	/**
	 * Disable showPics menu item if message has no images
	 */
	public void checkShowPics() {
		// The menu item and the frame's jbShowPics control are always given the same value, so
		// they stay in step. This requires mf.messageView to be set and the bar to be bound.
		if (mf.messageView.hasPics()) {
			miShowPics.setEnabled(true);
			mf.jbShowPics_setEnabled(true);
		} else {
			miShowPics.setEnabled(false);
			mf.jbShowPics_setEnabled(false);
		}
	}

	/**
	 * Make the message menu items inactive and hide the headers
	 */
	public void hideButtons() {
		// Items not listed here keep their current state, among them Save As, Close, Current,
		// Text/Html, Show Pics, Open Replied and jmiFwdInPlace. No method of this class sets the
		// items disabled here back to enabled.
		jmiInBrowser.setEnabled(false);
		jmiSource.setEnabled(false);
		jmiReply.setEnabled(false);
		jmiFwdPartly.setEnabled(false);
		jmiFwdAtt.setEnabled(false);
		// jMenuCharset is the charset menu, so this disables all codepage choices, including the
		// automatic one.
		jMenuCharset.setEnabled(false);
		jmiNext.setEnabled(false);
		jmiPrev.setEnabled(false);
		jmiDelete.setEnabled(false);
		jmiFirst.setEnabled(false);
		jmiLast.setEnabled(false);
		jmiMove.setEnabled(false);
		jMenuNotify.setEnabled(false);
		jmiSaveAllAtt.setEnabled(false);
		// Also hides the headers in the message view, so this call assumes mf.messageView is set.
		mf.messageView.hideHeaders();		
	}

	/**
	 * This method initializes menuBar
	 * 
	 * @return javax.swing.JMenuBar
	 */
	private javax.swing.JMenuBar getMenuBar() {
		if (menuBar == null) {
			menuBar = new javax.swing.JMenuBar();
			menuBar.add(getMenuFile());
			menuBar.add(getMenuAction());
			menuBar.add(getMenuView());
			menuBar.add(getMenuNavigation());
		}
		return menuBar;
	}

	/**
	 * Requires jmiTextHtml to be built, which happens through bindToMessageFrame.
	 */
	public void jmiTextHtml_setEnabled(boolean boo) {
		jmiTextHtml.setEnabled(boo);
	}

	/**
	 * Acts on the whole Navigation menu, so Next, Prev, Current, First and Last become reachable
	 * or unreachable together. It does not change their own enabled flags, which hideButtons may
	 * have cleared.
	 */
	public void jMenuNavigation_setEnabled(boolean boo) {
		jMenuNavigation.setEnabled(boo);
	}

	void miCharset_actionPerformed(ActionEvent e) {
		// In this class only jmiAutoCp and the charset group items register this handler, so the
		// source is always one of those JMenuItems.
		JMenuItem mi = (JMenuItem) e.getSource();
		String cp = null;
		// Example: clicking Auto leaves cp null. Clicking a group item labelled group[i][0] sends
		// that label to getCpForName, and its result is passed on unchanged.
		if (mi != jmiAutoCp) cp = Charsets.getCpForName(mi.getText());
		mf.messageView.setCodepage(cp);
	}

	/**
	 * Tells callers which toolkit backs this IMfMenuBar; this one is Swing, so isAwt is false and
	 * isSwing is true.
	 */
	public boolean isAwt() {
		return false;
	}

	public boolean isSwing() {
		return true;
	}

	public void bindToMessageFrame() {
		// setJMenuBar installs the bar on the frame. Since getMenuBar caches its result, calling
		// this again reinstalls the same tree rather than building a second one.
		mf.setJMenuBar(getMenuBar());
	}

	/**
	 * This method initializes jMenuFwd
	 * 
	 * @return javax.swing.JMenu
	 */
	private JMenu getJMenuFwd() {
		if (jMenuFwd == null) {
			jMenuFwd = new JMenu();
			jMenuFwd.setText(Strings.getString("MessageFrame.menuFwd"));
			// Sets the order of the three forward commands inside the Forward submenu.
			jMenuFwd.add(getJmiFwdPartly());
			jMenuFwd.add(getJmiFwdAtt());
			jMenuFwd.add(getJmiFwdInPlace());
		}
		return jMenuFwd;
	}

	/**
	 * This method initializes jmiFwdInPlace
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getJmiFwdInPlace() {
		if (jmiFwdInPlace == null) {
			jmiFwdInPlace = new JMenuItem();
			jmiFwdInPlace.setText(Strings.getString("MessageFrame.menuFwdInPlace"));
			jmiFwdInPlace.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mf.jmiFwdInPlace_actionPerformed(e);
				}
			});
		}
		return jmiFwdInPlace;
	}

	/**
	 * This method initializes miOpenReplied	
	 * 	
	 * @return javax.swing.JMenuItem	
	 */
	private JMenuItem getMiOpenReplied() {
		if (miOpenReplied == null) {
			miOpenReplied = new javax.swing.JMenuItem();
			miOpenReplied.setText(Strings.getString("MessageMenu.openReplied"));
			miOpenReplied.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.messageView.openReplied();
				}
			});
			// Starts disabled. In this class only miOpenReplied_setEnabled can enable it, and its
			// listener calls mf.messageView.openReplied.
			miOpenReplied.setEnabled(false);
		}
		return miOpenReplied;
	}

	public void miOpenReplied_setEnabled(boolean boo) {
		// miOpenReplied is null until getMenuFile has run, so this needs the bar to be bound
		// first.
		miOpenReplied.setEnabled(boo);
	}
}
