/*
 * Builds and owns the AWT menu bar of a message window, creating each menu and item on first
 * request and routing each item's action to the MessageFrame given to the constructor. getMenuBar
 * assembles the File, Action, View and Navigation menus, and each menu getter pulls in its
 * children through their own getters, so the whole tree comes into existence in one pass. The
 * public enable, disable and show-pictures methods read the item fields directly, so they need
 * bindToMessageFrame (or getMenuBar) to have run first; before that the fields are null. Every
 * charset item, including the automatic one, goes to one shared handler that turns the clicked
 * item into a codepage for the frame's message view.
 */
package dornelix.gui;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;

public class MfAwtMenuBar implements IMfMenuBar {
    /**
     * Every menu and item field starts null and is filled once by its getter; later calls return
     * that same instance, so listeners are attached only once and the public methods below act on
     * the items actually shown in the bar.
     */
    private Menu jMenuFile = null;
    private MenuItem jmiInBrowser = null;
    private MenuItem jmiClose = null;
    private MenuItem miOpenReplied = null;
    private MenuItem jmiSource = null;
    private Menu jMenuAction = null;
    private MenuItem jmiFwdPartly = null;
    private MenuItem jmiFwdAtt = null;
    private MenuItem jmiReply = null;
    private MenuItem miFwdInPlace = null;
    private Menu jMenuView = null;
    private Menu menuFwd = null;
    private MenuItem jmiTextHtml = null;
    private Menu jMenuCharset = null;
    private MenuItem jmiSaveAs = null;
    private Menu jMenuNavigation = null;
    private MenuItem jmiNext = null;
    private MenuItem jmiPrev = null;
    private MenuItem jmiDelete = null;
    private MenuItem jmiFirst = null;
    private MenuItem jmiLast = null;
   	private MenuItem jmiMove = null;
    private MenuItem jmiCurrent = null;
    private MenuItem jmiAutoCp = null;
    private Menu jMenuNotify = null;
    private MenuItem jmiRNSend = null;
    private MenuItem jmiRNSendInter = null;
    private MenuItem jmiSaveAllAtt = null;

    private MenuItem miShowPics = null;
    /**
     * Target of nearly all item actions and the source of messageView for the charset, pictures,
     * replied and header calls; fixed by the constructor.
     */
    private MessageFrame mf = null;
    /**
     * Root of the menu tree; it stays null until getMenuBar is first called.
     */
    private MenuBar menuBar = null;
    public MfAwtMenuBar(MessageFrame mf) {
        // Only the frame is stored here; no menu is built until bindToMessageFrame asks for the
        // bar.
        this.mf=mf;
    }

	/**
	 * This method initializes jmiSaveAllAtt
	 *
	 * @return java.awt.MenuItem
	 */
	private MenuItem getJmiSaveAllAtt() {
		// Created on the first call only; hideButtons later disables this same instance, so it
		// must already exist by then.
		if (jmiSaveAllAtt == null) {
			jmiSaveAllAtt = new MenuItem ();
			jmiSaveAllAtt.setLabel(Strings.getString("menuSaveAllAtt"));
		        jmiSaveAllAtt.setFont(Context.getMenuFont());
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
	 * @return java.awt.MenuItem
	 */
	private MenuItem getJmiRNSendInter() {
		// This getter is reached only from getMenuNotify for non-English languages, so with
		// language "en" this field stays null for the life of the object.
		if (jmiRNSendInter == null) {
			jmiRNSendInter = new MenuItem ();
			jmiRNSendInter.setLabel(Strings.getString("MessageFrame.miRNSendInter"));
			jmiRNSendInter.setFont(Context.getMenuFont());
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
	 * @return java.awt.MenuItem
	 */
	private MenuItem getJmiRNSend() {
		if (jmiRNSend == null) {
			jmiRNSend = new MenuItem ();
			jmiRNSend.setLabel(Strings.getString("MessageFrame.miRNSend"));
			jmiRNSend.setFont(Context.getMenuFont());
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
	 * @return java.awt.Menu
	 */
	private Menu getMenuNotify() {
		if (jMenuNotify == null) {
			jMenuNotify = new Menu ();
			jMenuNotify.setLabel(Strings.getString("MessageFrame.miReadNotific"));
			jMenuNotify.setFont(Context.getMenuFont());
			// The plain send item is always present; the extra item depends on the language test
			// below.
			jMenuNotify.add(getJmiRNSend());
			// the second notification item is offered only for non-English languages
			if (!Strings.getLanguage().equalsIgnoreCase("en"))
				jMenuNotify.add(getJmiRNSendInter());
		}
		return jMenuNotify;
	}

	/**
	 * This method initializes jmiAutoCp
	 *
	 * @return java.awt.MenuItem
	 */
	private MenuItem getJmiAutoCp() {
		if (jmiAutoCp == null) {
			jmiAutoCp = new MenuItem ();
			jmiAutoCp.setLabel(Strings.getString("cpAuto"));
                        jmiAutoCp.setFont(Context.getMenuFont());
			// Unlike most items, this listener calls this class's own handler, which recognises
			// this exact item by reference and maps it to a null codepage.
			jmiAutoCp.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					miCharset_actionPerformed(e);
				}
			});
		}
		return jmiAutoCp;
	}

	/**
	 * This method initializes jmiCurrent
	 *
	 * @return java.awt.MenuItem
	 */
	private MenuItem getJmiCurrent() {
		if (jmiCurrent == null) {
			jmiCurrent = new MenuItem ();
			jmiCurrent.setLabel(Strings.getString("MessageFrame.currMenuItem"));
                        jmiCurrent.setFont(Context.getMenuFont());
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
	 * @return java.awt.MenuItem	
	 */    
	private MenuItem getJmiMove() {
		if (jmiMove == null) {
			jmiMove = new MenuItem ();
			jmiMove.setLabel(Strings.getString("MessageFrame.menuMove"));
                        jmiMove.setFont(Context.getMenuFont());
			jmiMove.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The move action goes to the application's main frame through
					// Context.mainFrame, not to mf, and passes false as its argument.
					Context.mainFrame.callMoveMessages(false);
				}
			});
		}
		return jmiMove;
	}


	/**
	* This method initializes jmiLast
	*
	* @return java.awt.MenuItem
	*/
	private MenuItem getJmiLast() {
		if (jmiLast == null) {
			jmiLast = new MenuItem ();
			jmiLast.setLabel(Strings.getString("MessageFrame.menuLast"));
                        jmiLast.setFont(Context.getMenuFont());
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
	 * @return java.awt.MenuItem
	 */
	private MenuItem getJmiFirst() {
		if (jmiFirst == null) {
			jmiFirst = new MenuItem ();
			jmiFirst.setLabel(Strings.getString("MessageFrame.menuFirst"));
                        jmiFirst.setFont(Context.getMenuFont());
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
	 * @return java.awt.MenuItem
	 */
	private MenuItem getJmiDelete() {
		if (jmiDelete == null) {
			jmiDelete = new MenuItem ();
			jmiDelete.setLabel(Strings.getString("MessageFrame.menuDelete"));
                        jmiDelete.setFont(Context.getMenuFont());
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
	 * @return java.awt.MenuItem
	 */
	private MenuItem getJmiPrev() {
		if (jmiPrev == null) {
			jmiPrev = new MenuItem ();
			jmiPrev.setLabel(Strings.getString("MainFrame.prevMenuItem"));
                        jmiPrev.setFont(Context.getMenuFont());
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
	 * @return java.awt.MenuItem
	 */
	private MenuItem getJmiNext() {
		if (jmiNext == null) {
			jmiNext = new MenuItem ();
			jmiNext.setLabel(Strings.getString("MainFrame.nextMenuItem"));
                        jmiNext.setFont(Context.getMenuFont());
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
	 * @return java.awt.Menu
	 */
	private Menu getMenuNavigation() {
		if (jMenuNavigation == null) {
			jMenuNavigation = new Menu ();
			jMenuNavigation.setLabel(Strings.getString("MainFrame.navigationMenu"));
                        jMenuNavigation.setFont(Context.getMenuFont());
			// Items appear in add order: next, previous and current, then a separator, then first
			// and last.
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
     * @return java.awt.MenuItem
     */
    private MenuItem getJmiSaveAs() {
        if (jmiSaveAs == null) {
            jmiSaveAs = new MenuItem ();
            jmiSaveAs.setLabel(Strings.getString("menuSaveAs"));
            jmiSaveAs.setFont(Context.getMenuFont());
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
     * @return java.awt.MenuItem
     */
    private MenuItem getJmiTextHtml() {
        if (jmiTextHtml == null) {
            jmiTextHtml = new MenuItem ();
            // The label is a fixed literal, not looked up through Strings, so it reads the same in
            // every language.
            jmiTextHtml.setLabel("Text/Html");
            jmiTextHtml.setFont(Context.getMenuFont());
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
     * @return java.awt.MenuItem
     */
    private MenuItem getMiShowPics() {
        if (miShowPics == null) {
            miShowPics = new MenuItem ();
            miShowPics.setLabel(Strings.getString("menuItemShowPics"));
            miShowPics.setFont(Context.getMenuFont());
            miShowPics.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    mf.miShowPics_actionPerformed(e);
                }
            });
            // The item starts disabled; only checkShowPics changes it, following
            // messageView.hasPics().
            miShowPics.setEnabled(false);
        }
        return miShowPics;
    }

    /**
     * This method initializes jmiReply
     *
     * @return java.awt.MenuItem
     */
    private MenuItem getJmiReply() {
        if (jmiReply == null) {
            jmiReply = new MenuItem ();
            jmiReply.setLabel(Strings.getString("MessageFrame.menuReply"));
            jmiReply.setFont(Context.getMenuFont());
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
     * @return java.awt.Menu
     */
    private Menu getMenuView() {
        if (jMenuView == null) {
            jMenuView = new Menu ();
            jMenuView.setLabel(Strings.getString("menuView"));
            jMenuView.setFont(Context.getMenuFont());
            // The charset submenu is placed first, so the whole charset tree is built when the
            // View menu is built.
            jMenuView.add(getCharsetMenu());
            jMenuView.add(getJmiTextHtml());
            jMenuView.add(getMiShowPics());
        }
        return jMenuView;
    }

    /**
     * This method initializes jmiFwdPartly
     *
     * @return java.awt.MenuItem
     */
    private MenuItem getJmiFwdPartly() {
        if (jmiFwdPartly == null) {
            jmiFwdPartly = new MenuItem ();
            jmiFwdPartly.setLabel(Strings.getString("MessageFrame.menuFwdPartly"));
            jmiFwdPartly.setFont(Context.getMenuFont());
            jmiFwdPartly.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    mf.jmiFwdPartly_actionPerformed(e);
                }
            });
        }
        return jmiFwdPartly;
    }

    /**
     * This method initializes miFwdInPlace
     *
     * @return java.awt.MenuItem
     */
    private MenuItem getMiFwdInPlace() {
        if (miFwdInPlace == null) {
            miFwdInPlace = new MenuItem ();
            miFwdInPlace.setLabel(Strings.getString("MessageFrame.menuFwdInPlace"));
            miFwdInPlace.setFont(Context.getMenuFont());
            miFwdInPlace.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    mf.jmiFwdInPlace_actionPerformed(e);
                }
            });
        }
        return miFwdInPlace;
    }
    /**
     * This method initializes jmiFwdAtt
     *
     * @return java.awt.MenuItem
     */
    private MenuItem getJmiFwdAtt() {
        if (jmiFwdAtt == null) {
            jmiFwdAtt = new MenuItem ();
            jmiFwdAtt.setLabel(Strings.getString("MessageFrame.menuFwdAtt"));
            jmiFwdAtt.setFont(Context.getMenuFont());
            jmiFwdAtt.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    mf.jmiFwdAtt_actionPerformed(e);
                }
            });
        }
        return jmiFwdAtt;
    }

    /**
     * Built once: the automatic item first, then one submenu for each of the five groups in
     * Charsets.
     */
    private Menu getCharsetMenu() {
        if (jMenuCharset == null) {
            jMenuCharset = new Menu ();
            jMenuCharset.setLabel(Strings.getString("MessageFrame.menuCharset"));
            jMenuCharset.setFont(Context.getMenuFont());
            jMenuCharset.add(this.getJmiAutoCp());
            // Group submenu labels are the literal names passed here, not localized strings.
            jMenuCharset.add(getCharsetGroupMenu("Global", Charsets.Global));
            jMenuCharset.add(getCharsetGroupMenu("WestEuropean", Charsets.WestEuropean));
            jMenuCharset.add(getCharsetGroupMenu("EastEuropean", Charsets.EastEuropean));
            jMenuCharset.add(getCharsetGroupMenu("EastAsian", Charsets.EastAsian));
            jMenuCharset.add(getCharsetGroupMenu("SeAndSwAsian", Charsets.SeAndSwAsian));
        }
        return jMenuCharset;
    }

    /**
     * Not cached: each call creates a new Menu and new items, so it is only called from
     * getCharsetMenu, which runs once.
     */
    private Menu getCharsetGroupMenu(String name, String[][] group) {
        Menu result = new Menu ();
        result.setLabel(name);
                result.setFont(Context.getMenuFont());
        // One item per row of group, labelled with the row's first element; with a three-row group
        // the submenu gets three items, and an empty group gives an empty submenu.
        for (int i = 0; i < group.length; i++) {
            // The label doubles as the lookup key: miCharset_actionPerformed later passes it to
            // Charsets.getCpForName.
            MenuItem mi = new MenuItem (group[i][0]);
            mi.setFont(Context.getMenuFont());
            // Each item gets its own listener, but all of them go to the same handler, which tells
            // items apart by the event source.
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
     * @return java.awt.Menu
     */
    private Menu getMenuFile() {
        if (jMenuFile == null) {
            jMenuFile = new Menu ();
            jMenuFile.setLabel(Strings.getString("menuFile"));
            jMenuFile.setFont(Context.getMenuFont());
            // Order on the File menu: in-browser, source, save as, save all attachments, open
            // replied, then a separator before close.
            jMenuFile.add(getJmiInBrowser());
            jMenuFile.add(getJmiSource());
            jMenuFile.add(getJmiSaveAs());
			jMenuFile.add(getJmiSaveAllAtt());
            jMenuFile.add(getMiOpenReplied());
                        jMenuFile.addSeparator();
            jMenuFile.add(getJmiClose());
        }
        return jMenuFile;
    }

    /**
     * This method initializes jmiInBrowser
     *
     * @return java.awt.MenuItem
     */
    private MenuItem getJmiInBrowser() {
        if (jmiInBrowser == null) {
            jmiInBrowser = new MenuItem ();
            jmiInBrowser.setLabel(Strings.getString("MessageFrame.menuInBrowser"));
            jmiInBrowser.setFont(Context.getMenuFont());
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
     * @return java.awt.MenuItem
     */
    private MenuItem getJmiClose() {
        if (jmiClose == null) {
            jmiClose = new MenuItem ();
            jmiClose.setLabel(Strings.getString("menuClose"));
            jmiClose.setFont(Context.getMenuFont());
            jmiClose.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Close calls the frame's disposeFrame directly instead of an _actionPerformed
                    // handler.
                    mf.disposeFrame();
                }
            });
        }
        return jmiClose;
    }


    private MenuItem getMiOpenReplied() {
        if (miOpenReplied == null) {
            miOpenReplied = new MenuItem ();
            miOpenReplied.setLabel(Strings.getString("MessageMenu.openReplied"));
            miOpenReplied.setFont(Context.getMenuFont());
            miOpenReplied.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Goes straight to the frame's message view rather than through a frame
                    // handler.
                    mf.messageView.openReplied();
                }
            });
            // Starts disabled; miOpenReplied_setEnabled is the only method in this class that
            // changes it afterwards.
            miOpenReplied.setEnabled(false);
        }
        return miOpenReplied;
    }

    /**
     * This method initializes jmiSource
     *
     *
     */
    private MenuItem getJmiSource() {
        if (jmiSource == null) {
            jmiSource = new MenuItem ();
            jmiSource.setLabel(Strings.getString("MessageFrame.menuSource"));
            jmiSource.setFont(Context.getMenuFont());
            jmiSource.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Source view is handled by the frame like the other File items.
                    mf.jmiSource_actionPerformed(e);
                }
            });
        }
        return jmiSource;
    }

    /**
     * This method initializes jMenuAction
     *
     * @return java.awt.Menu
     */
    private Menu getMenuAction() {
        if (jMenuAction == null) {
            jMenuAction = new Menu ();
            jMenuAction.setLabel(Strings.getString("MessageFrame.menuAction"));
            jMenuAction.setFont(Context.getMenuFont());
            // Order on the Action menu: reply, forward submenu, notification submenu, a separator,
            // then delete and move.
            jMenuAction.add(getJmiReply());
            jMenuAction.add(getMenuFwd());
            jMenuAction.add(getMenuNotify());
            jMenuAction.addSeparator();
            jMenuAction.add(getJmiDelete());
            jMenuAction.add(getJmiMove());
        }
        return jMenuAction;
    }
    
    /**
     * This method initializes menuFwd
     *
     * @return java.awt.Menu
     */
    private Menu getMenuFwd() {
        if (menuFwd == null) {
            menuFwd = new Menu ();
            menuFwd.setLabel(Strings.getString("MessageFrame.menuFwd"));
            menuFwd.setFont(Context.getMenuFont());
            // The three forward variants share one submenu and each calls its own frame handler.
            menuFwd.add(getJmiFwdPartly());
            menuFwd.add(getJmiFwdAtt());
            menuFwd.add(getMiFwdInPlace());
        }
        return menuFwd;
    }

    /**
     * Keeps the View menu item and the frame's show-pictures button in the same state. Both follow
     * messageView.hasPics() at the time of the call.
     */
    public void checkShowPics() {
        // miShowPics is read without a null check, so the View menu must have been built; the call
        // also updates the frame's own button so the two always agree.
        if (mf.messageView.hasPics()) {
            miShowPics.setEnabled(true);
            mf.jbShowPics_setEnabled(true);
        } else {
            miShowPics.setEnabled(false);
            mf.jbShowPics_setEnabled(false);
        }
    }

    /**
     * Disables most message actions and hides the headers in messageView. The charset menu
     * (jMenuCharset) and the notification menu are disabled as whole submenus. jmiTextHtml, jmiCurrent,
     * miShowPics and miOpenReplied are not touched here; they have their own enable paths.
     */
    public void hideButtons() {
        // All fields used here are created by getMenuBar, so the bar must be bound before this
        // call or a NullPointerException follows.
        jmiInBrowser.setEnabled(false);
        jmiSource.setEnabled(false);
        jmiReply.setEnabled(false);
        jmiFwdPartly.setEnabled(false);
        jmiFwdAtt.setEnabled(false);
        jMenuCharset.setEnabled(false);
        // Navigation items are disabled one by one; a later jMenuNavigation_setEnabled(true)
        // enables the submenu but leaves these items greyed, since each item keeps its own state.
        jmiNext.setEnabled(false);
        jmiPrev.setEnabled(false);
        jmiDelete.setEnabled(false);
        jmiFirst.setEnabled(false);
        jmiLast.setEnabled(false);
		jmiMove.setEnabled(false);
		// Disabling the whole submenu also covers jmiRNSendInter, which may be null and so is
		// never touched by name.
		jMenuNotify.setEnabled(false);
		jmiSaveAllAtt.setEnabled(false);
        // Besides the menu changes, the message view's headers are hidden as part of the same
        // call.
        mf.messageView.hideHeaders();
    }
    /**
     * Constant answers that let code holding an IMfMenuBar tell this AWT version from a Swing one.
     */
    public boolean isAwt() {
        return true;
    }

    public boolean isSwing() {
        return false;
    }
    
    /**
     * The first call builds the complete menu tree through getMenuBar and installs it on the
     * frame; a second call reinstalls the same bar without rebuilding anything.
     */
    public void bindToMessageFrame() {
    	mf.setMenuBar(getMenuBar());
    }

	/**
	 * This method initializes menuBar	
	 * 	
	 * @return java.awt.MenuBar	
	 */
	private MenuBar getMenuBar() {
		// Menus appear on the bar left to right in add order: File, Action, View, Navigation.
		if (menuBar == null) {
			menuBar = new MenuBar ();
			menuBar.add(getMenuFile());
			menuBar.add(getMenuAction());
			menuBar.add(getMenuView());
			menuBar.add(getMenuNavigation());
		}
		return menuBar;
	}

    /**
     * Reads the field directly, so the View menu must already exist; the item starts enabled when
     * created.
     */
    public void jmiTextHtml_setEnabled(boolean enabled) {
        this.jmiTextHtml.setEnabled(enabled);
    }

    /**
     * Needs the File menu to be built, because the item is only created there.
     */
    public void miOpenReplied_setEnabled(boolean enabled) {
        this.miOpenReplied.setEnabled(enabled);
    }
    
    /**
     * Affects only the submenu as a whole; the items' own states, such as those set by
     * hideButtons, are left as they are.
     */
    public void jMenuNavigation_setEnabled(boolean enabled) {
        this.jMenuNavigation.setEnabled(enabled);
    }


    /**
     * Shared by the automatic item and by every item from getCharsetGroupMenu; each of them passes
     * its own event, so the source identifies the choice.
     */
    void miCharset_actionPerformed(ActionEvent e) {
        // The cast holds for every caller in this class, since only MenuItem listeners call this
        // method.
        MenuItem mi = (MenuItem) e.getSource();
        // the automatic item leaves the codepage null
        String cp = null;
        // A reference comparison, not a label comparison: any other item's label is looked up,
        // e.g. clicking the item labelled group[i][0] passes Charsets.getCpForName of that label
        // to setCodepage, while the automatic item passes null.
        if (mi != this.jmiAutoCp)
            cp = Charsets.getCpForName(mi.getLabel());
        mf.messageView.setCodepage(cp);
    }
}
