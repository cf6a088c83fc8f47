package dornelix.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Swing implementation of IMfMenuBar for one MessageFrame. Every menu and item is built lazily by
 * its getter, so its field stays null until that getter runs. bindToMessageFrame builds the whole
 * tree through getMenuBar1 and must run before checkShowPics, hideButtons or any of the
 * _setEnabled methods, which use the fields directly and throw NullPointerException otherwise.
 */
public class MfSwingMenuBar implements IMfMenuBar {
	private javax.swing.JMenu jMenu1 = null;

	private javax.swing.JMenuItem jMenuItem3 = null;

	private javax.swing.JMenuItem jMenuItem4 = null;

	private javax.swing.JMenuItem jMenuItem5 = null;

	private javax.swing.JMenu jMenu2 = null;

	private javax.swing.JMenuItem jMenuItem6 = null;

	private javax.swing.JMenuItem jMenuItem7 = null;

	private javax.swing.JMenuItem jMenuItem8 = null;

	private javax.swing.JMenu jMenu3 = null;

	private javax.swing.JMenuItem jMenuItem10 = null;

	private javax.swing.JMenu jMenu4 = null;

	private javax.swing.JMenuItem jMenuItem9 = null;

	private javax.swing.JMenu jMenuNavigation = null;

	private javax.swing.JMenuItem jMenuItem11 = null;

	private javax.swing.JMenuItem jMenuItem12 = null;

	private javax.swing.JMenuItem jMenuItem13 = null;

	private javax.swing.JMenuItem jMenuItem14 = null;

	private javax.swing.JMenuItem jMenuItem15 = null;

	private javax.swing.JMenuItem jMenuItem16 = null;

	private javax.swing.JMenuItem jMenuItem17 = null;
	
	private javax.swing.JMenuItem jmiAutoCp = null;

	private javax.swing.JMenu jMenuNotify = null;

	private javax.swing.JMenuItem jMenuItem18 = null;

	private javax.swing.JMenuItem jMenuItem19 = null;

	private javax.swing.JMenuItem jMenuItem20 = null;

	private javax.swing.JMenuItem miShowPics = null;

	private MessageFrame mf = null;

	private javax.swing.JMenuBar menuBar1 = null;

	private javax.swing.JMenu jMenuFwd = null;

	private javax.swing.JMenuItem jmiFwdInPlace = null;

	private JMenuItem miOpenReplied = null;

public MfSwingMenuBar(MessageFrame mf) {
		super();
		this.mf = mf;
	}

	
	/**
	 * This method initializes jMenuItem20
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem20() {
		if (jMenuItem20 == null) {
			jMenuItem20 = new javax.swing.JMenuItem();
			jMenuItem20.setText(Strings.getString("menuSaveAllAtt"));
			jMenuItem20.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem20_actionPerformed(e);
				}
			});
		}
		return jMenuItem20;
	}

	/**
	 * This method initializes jMenuItem19
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem19() {
		if (jMenuItem19 == null) {
			jMenuItem19 = new javax.swing.JMenuItem();
			jMenuItem19.setText(Strings
					.getString("MessageFrame.miRNSendInter"));
			jMenuItem19.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem19_actionPerformed(e);
				}
			});
		}
		return jMenuItem19;
	}

	/**
	 * This method initializes jMenuItem18
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem18() {
		if (jMenuItem18 == null) {
			jMenuItem18 = new javax.swing.JMenuItem();
			jMenuItem18.setText(Strings.getString("MessageFrame.miRNSend"));
			jMenuItem18.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem18_actionPerformed(e);
				}
			});
		}
		return jMenuItem18;
	}

	/**
	 * This method initializes jMenuNotify
	 * 
	 * @return javax.swing.JMenu
	 */
	private javax.swing.JMenu getMenuNotify() {
		// Disabling this menu in hideButtons covers both of its items at once.
		if (jMenuNotify == null) {
			jMenuNotify = new javax.swing.JMenu();
			jMenuNotify.setText(Strings.getString("MessageFrame.miReadNotific"));
			jMenuNotify.add(getMenuItem18());
			// The second read-notification item is added only when the language is not "en". In
			// English jMenuItem19 is never created and stays null, so any new code touching it
			// must check for null.
			if (!Strings.getLanguage().equalsIgnoreCase("en")) jMenuNotify.add(getMenuItem19());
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
					// The automatic-codepage item shares the handler of the charset items. The
					// handler tells it apart by object identity, not by its text.
					miCharset_actionPerformed(e);
				}
				
			});
		}
		return jmiAutoCp;
	}

	/**
	 * This method initializes jMenuItem17
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem17() {
		if (jMenuItem17 == null) {
			jMenuItem17 = new javax.swing.JMenuItem();
			jMenuItem17
					.setText(Strings.getString("MessageFrame.currMenuItem"));
			jMenuItem17.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem17_actionPerformed(e);
				}
			});
		}
		return jMenuItem17;
	}

	/**
	 * This method initializes jMenuItem16
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem16() {
		if (jMenuItem16 == null) {
			jMenuItem16 = new javax.swing.JMenuItem();
			jMenuItem16.setText(Strings.getString("MessageFrame.menuMove"));
			jMenuItem16.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Moving goes through the main frame's move routine rather than through mf.
					Context.mainFrame.callMoveMessages(false);
				}
			});
		}
		return jMenuItem16;
	}

	/**
	 * This method initializes jMenuItem15
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem15() {
		if (jMenuItem15 == null) {
			jMenuItem15 = new javax.swing.JMenuItem();
			jMenuItem15.setText(Strings.getString("MessageFrame.menuLast"));
			jMenuItem15.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem15_actionPerformed(e);
				}
			});
		}
		return jMenuItem15;
	}

	/**
	 * This method initializes jMenuItem14
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem14() {
		if (jMenuItem14 == null) {
			jMenuItem14 = new javax.swing.JMenuItem();
			jMenuItem14.setText(Strings.getString("MessageFrame.menuFirst"));
			jMenuItem14.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem14_actionPerformed(e);
				}
			});
		}
		return jMenuItem14;
	}

	/**
	 * This method initializes jMenuItem13
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem13() {
		if (jMenuItem13 == null) {
			jMenuItem13 = new javax.swing.JMenuItem();
			jMenuItem13.setText(Strings.getString("MessageFrame.menuDelete"));
			jMenuItem13.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem13_actionPerformed(e);
				}
			});
		}
		return jMenuItem13;
	}

	/**
	 * This method initializes jMenuItem12
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem12() {
		if (jMenuItem12 == null) {
			jMenuItem12 = new javax.swing.JMenuItem();
			jMenuItem12.setText(Strings.getString("MainFrame.prevMenuItem"));
			jMenuItem12.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem12_actionPerformed(e);
				}
			});
		}
		return jMenuItem12;
	}

	/**
	 * This method initializes jMenuItem11
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem11() {
		if (jMenuItem11 == null) {
			jMenuItem11 = new javax.swing.JMenuItem();
			jMenuItem11.setText(Strings.getString("MainFrame.nextMenuItem"));
			jMenuItem11.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem11_actionPerformed(e);
				}
			});
		}
		return jMenuItem11;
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
			// Next, previous and current come first; first and last sit below the separator.
			jMenuNavigation.add(getMenuItem11());
			jMenuNavigation.add(getMenuItem12());
			jMenuNavigation.add(getMenuItem17());
			jMenuNavigation.addSeparator();
			jMenuNavigation.add(getMenuItem14());
			jMenuNavigation.add(getMenuItem15());
		}
		return jMenuNavigation;
	}

	/**
	 * This method initializes jMenuItem9
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem9() {
		if (jMenuItem9 == null) {
			jMenuItem9 = new javax.swing.JMenuItem();
			jMenuItem9.setText(Strings.getString("menuSaveAs"));
			jMenuItem9.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem9_actionPerformed(e);
				}
			});
		}
		return jMenuItem9;
	}

	/**
	 * This method initializes jMenuItem10
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem10() {
		if (jMenuItem10 == null) {
			jMenuItem10 = new javax.swing.JMenuItem();
			// This label is fixed text and is not looked up in Strings.
			jMenuItem10.setText("Text/Html");
			jMenuItem10.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem10_actionPerformed(e);
				}
			});
		}
		return jMenuItem10;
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
			// Starts disabled. Only checkShowPics turns it on, once the current message view
			// reports pictures.
			miShowPics.setEnabled(false);
		}
		return miShowPics;
	}

	/**
	 * This method initializes jMenuItem8
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem8() {
		if (jMenuItem8 == null) {
			jMenuItem8 = new javax.swing.JMenuItem();
			jMenuItem8.setText(Strings.getString("MessageFrame.menuReply"));
			jMenuItem8.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem8_actionPerformed(e);
				}
			});
		}
		return jMenuItem8;
	}

	/**
	 * This method initializes jMenu3
	 * 
	 * @return javax.swing.JMenu
	 */
	private javax.swing.JMenu getMenu3() {
		if (jMenu3 == null) {
			jMenu3 = new javax.swing.JMenu();
			jMenu3.setText(Strings.getString("menuView"));
			jMenu3.add(getCharsetMenu());
			jMenu3.add(getMenuItem10());
			jMenu3.add(getMiShowPics());
		}
		return jMenu3;
	}

	/**
	 * This method initializes jMenuItem6
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem6() {
		if (jMenuItem6 == null) {
			jMenuItem6 = new javax.swing.JMenuItem();
			jMenuItem6.setText(Strings.getString("MessageFrame.menuFwdPartly"));
			jMenuItem6.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem6_actionPerformed(e);
				}
			});
		}
		return jMenuItem6;
	}

	/**
	 * This method initializes jMenuItem7
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem7() {
		if (jMenuItem7 == null) {
			jMenuItem7 = new javax.swing.JMenuItem();
			jMenuItem7.setText(Strings.getString("MessageFrame.menuFwdAtt"));
			jMenuItem7.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem7_actionPerformed(e);
				}
			});
		}
		return jMenuItem7;
	}

	/**
	 * This method initializes jMenu4
	 * 
	 * @return javax.swing.JMenu
	 */
	private javax.swing.JMenu getCharsetMenu() {
		// The automatic entry comes first, then one submenu per charset group in this order.
		// hideButtons disables the whole menu, and with it every group.
		if (jMenu4 == null) {
			jMenu4 = new javax.swing.JMenu();
			jMenu4.setText(Strings.getString("MessageFrame.menuCharset"));
			jMenu4.add(getJmiAutoCp());
			jMenu4.add(getCharsetGroupMenu("Global", Charsets.Global));
			jMenu4
					.add(getCharsetGroupMenu("WestEuropean",
							Charsets.WestEuropean));
			jMenu4
					.add(getCharsetGroupMenu("EastEuropean",
							Charsets.EastEuropean));
			jMenu4.add(getCharsetGroupMenu("EastAsian", Charsets.EastAsian));
			jMenu4.add(getCharsetGroupMenu("SeAndSwAsian",
					Charsets.SeAndSwAsian));
		}
		return jMenu4;
	}

	/**
	 * This method creates a submenu with one item per charset of the group
	 * 
	 * @return javax.swing.JMenu
	 */
	private javax.swing.JMenu getCharsetGroupMenu(String name,
			String[][] group) {
		javax.swing.JMenu result = new javax.swing.JMenu();
		result.setText(name);
		for (int i = 0; i < group.length; i++) {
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
	 * This method initializes jMenu1
	 * 
	 * @return javax.swing.JMenu
	 */
	private javax.swing.JMenu getMenu1() {
		if (jMenu1 == null) {
			jMenu1 = new javax.swing.JMenu();
			jMenu1.setText(Strings.getString("menuFile"));
			// Items appear top to bottom in this order, with Close set apart below the separator.
			jMenu1.add(getMenuItem3());
			jMenu1.add(getMenuItem5());
			jMenu1.add(getMenuItem9());
			jMenu1.add(getMenuItem20());
			jMenu1.add(getMiOpenReplied());
			jMenu1.addSeparator();
			jMenu1.add(getMenuItem4());
		}
		return jMenu1;
	}

	/**
	 * This method initializes jMenuItem3
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem3() {
		if (jMenuItem3 == null) {
			jMenuItem3 = new javax.swing.JMenuItem();
			jMenuItem3.setText(Strings.getString("MessageFrame.menuInBrowser"));
			jMenuItem3.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem3_actionPerformed(e);
				}
			});
		}
		return jMenuItem3;
	}

	/**
	 * This method initializes jMenuItem4
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem4() {
		if (jMenuItem4 == null) {
			jMenuItem4 = new javax.swing.JMenuItem();
			jMenuItem4.setText(Strings.getString("menuClose"));
			jMenuItem4.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Close disposes the message frame directly rather than calling a handler on
					// mf.
					mf.disposeFrame();
				}
			});
		}
		return jMenuItem4;
	}

	/**
	 * This method initializes jMenuItem5
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private javax.swing.JMenuItem getMenuItem5() {
		if (jMenuItem5 == null) {
			jMenuItem5 = new javax.swing.JMenuItem();
			jMenuItem5.setText(Strings.getString("MessageFrame.menuSource"));
			jMenuItem5.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					mf.jMenuItem5_actionPerformed(e);
				}
			});
		}
		return jMenuItem5;
	}

	/**
	 * This method initializes jMenu2
	 * 
	 * @return javax.swing.JMenu
	 */
	private javax.swing.JMenu getMenu2() {
		if (jMenu2 == null) {
			jMenu2 = new javax.swing.JMenu();
			jMenu2.setText(Strings.getString("MessageFrame.menuAction"));
			jMenu2.add(getMenuItem8());
			jMenu2.add(getJMenuFwd());
			jMenu2.add(getMenuNotify());
			jMenu2.addSeparator();
			jMenu2.add(getMenuItem13());
			jMenu2.add(getMenuItem16());
		}
		return jMenu2;
	}

	/**
	 * Disable showPics menu item if message has no images
	 */
	public void checkShowPics() {
		// Keeps the menu item and the frame's picture button in the same state. miShowPics must
		// already be built.
		if (mf.messageView1.hasPics()) {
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
		// Every field used here must already exist. The Save As, Text/Html, show-pictures,
		// current-message, open-replied, Close and forward-in-place items are not touched and keep
		// their current state.
		jMenuItem3.setEnabled(false);
		jMenuItem5.setEnabled(false);
		jMenuItem8.setEnabled(false);
		jMenuItem6.setEnabled(false);
		jMenuItem7.setEnabled(false);
		// jMenu4 is the charset menu, so this disables all codepage choices, including the
		// automatic one.
		jMenu4.setEnabled(false);
		jMenuItem11.setEnabled(false);
		jMenuItem12.setEnabled(false);
		jMenuItem13.setEnabled(false);
		jMenuItem14.setEnabled(false);
		jMenuItem15.setEnabled(false);
		jMenuItem16.setEnabled(false);
		// Disables both read-notification items through their parent menu, whether or not the
		// second one was added.
		jMenuNotify.setEnabled(false);
		jMenuItem20.setEnabled(false);
		// This also hides the headers of the message view, not just the menu items.
		mf.messageView1.hideHeaders();		
	}

	/**
	 * This method initializes menuBar1
	 * 
	 * @return javax.swing.JMenuBar
	 */
	private javax.swing.JMenuBar getMenuBar1() {
		// Menus appear left to right in the order they are added here.
		if (menuBar1 == null) {
			menuBar1 = new javax.swing.JMenuBar();
			menuBar1.add(getMenu1());
			menuBar1.add(getMenu2());
			menuBar1.add(getMenu3());
			menuBar1.add(getMenuNavigation());
		}
		return menuBar1;
	}

	/**
	 * Requires jMenuItem10 to be built, which happens through bindToMessageFrame.
	 */
	public void jMenuItem10_setEnabled(boolean boo) {
		jMenuItem10.setEnabled(boo);
	}

	/**
	 * Disabling the menu blocks all five navigation items without changing each item's own enabled
	 * state.
	 */
	public void jMenuNavigation_setEnabled(boolean boo) {
		jMenuNavigation.setEnabled(boo);
	}

	/**
	 * Shared by every charset item and the automatic item. The event source is cast to JMenuItem,
	 * so attach this only to menu items.
	 */
	void miCharset_actionPerformed(ActionEvent e) {
		JMenuItem mi = (JMenuItem) e.getSource();
		String cp = null;
		// Explicit charsets are found by their visible label, so item text must be a name
		// Charsets.getCpForName accepts. The automatic item leaves cp as null, and that null is
		// passed on to setCodepage.
		if (mi != jmiAutoCp) cp = Charsets.getCpForName(mi.getText());
		mf.messageView1.setCodepage(cp);
	}

	/**
	 * Tells callers which toolkit backs this menu bar; always false here.
	 */
	public boolean isAwt() {
		return false;
	}

	/**
	 * Always true here, the counterpart of isAwt.
	 */
	public boolean isSwing() {
		return true;
	}

	/**
	 * This is the only public call that creates the menu fields. It also installs the bar on the
	 * frame.
	 */
	public void bindToMessageFrame() {
		mf.setJMenuBar(getMenuBar1());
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
			jMenuFwd.add(getMenuItem6());
			jMenuFwd.add(getMenuItem7());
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
					mf.messageView1.openReplied();
				}
			});
			// Starts disabled; the frame enables it through miOpenReplied_setEnabled.
			miOpenReplied.setEnabled(false);
		}
		return miOpenReplied;
	}

	/**
	 * Throws NullPointerException if called before bindToMessageFrame.
	 */
	public void miOpenReplied_setEnabled(boolean boo) {
		miOpenReplied.setEnabled(boo);
	}
}
