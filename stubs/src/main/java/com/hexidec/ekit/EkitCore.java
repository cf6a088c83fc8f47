/*
 * Stand-in for the Ekit HTML editor class com.hexidec.ekit.EkitCore, which no registry serves: a
 * small working HTML editor (a JTextPane with HTMLEditorKit) with the members the program calls,
 * and a menu bar whose menus the program takes over (File, Edit, Font, Size, Align, Color).
 */
package com.hexidec.ekit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A JTextPane with an HTMLEditorKit in a scroll pane, plus a menu bar whose items run Swing's
 * stock cut, copy, paste and styled-text actions. The bar is never added to a component here, so
 * the caller must place it. getDocumentText, setDocumentText and setCaretPosition pass straight to
 * the text pane.
 */
public class EkitCore extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JTextPane textPane = new JTextPane();
	private final JMenuBar menuBar = new JMenuBar();

	/**
	 * Takes the library's full argument list; the stand-in uses only sDocument (initial HTML, may
	 * be null) and ignores the look options.
	 */
	public EkitCore(String sDocument, String sStyleSheet, String sRawDocument, StyledDocument sdocSource,
			java.net.URL urlStyleSheet, boolean includeToolBar, boolean showViewSource, boolean showMenuIcons,
			boolean editModeExclusive, String sLanguage, String sCountry, boolean base64, boolean debugMode,
			boolean hasSpellChecker, boolean multiBar, String toolbarSeq) {
		setLayout(new BorderLayout());
		textPane.setEditorKit(new HTMLEditorKit());
		if (sDocument != null) textPane.setText(sDocument);
		add(new JScrollPane(textPane), BorderLayout.CENTER);

		JMenu file = new JMenu("File");
		file.add(item("New", new AbstractAction() {
			public void actionPerformed(ActionEvent e) { setDocumentText(""); }
		}));
		menuBar.add(file);
		menuBar.add(menu("Edit", item("Cut", new DefaultEditorKit.CutAction()),
				item("Copy", new DefaultEditorKit.CopyAction()), item("Paste", new DefaultEditorKit.PasteAction())));
		menuBar.add(menu("Font", item("Bold", new StyledEditorKit.BoldAction()),
				item("Italic", new StyledEditorKit.ItalicAction()),
				item("Underline", new StyledEditorKit.UnderlineAction())));
		menuBar.add(menu("Size", item("Small", new StyledEditorKit.FontSizeAction("Small", 10)),
				item("Normal", new StyledEditorKit.FontSizeAction("Normal", 12)),
				item("Large", new StyledEditorKit.FontSizeAction("Large", 18))));
		menuBar.add(menu("Align", item("Left", new StyledEditorKit.AlignmentAction("Left", StyleConstants.ALIGN_LEFT)),
				item("Center", new StyledEditorKit.AlignmentAction("Center", StyleConstants.ALIGN_CENTER)),
				item("Right", new StyledEditorKit.AlignmentAction("Right", StyleConstants.ALIGN_RIGHT))));
		menuBar.add(menu("Color", item("Black", new StyledEditorKit.ForegroundAction("Black", Color.BLACK)),
				item("Red", new StyledEditorKit.ForegroundAction("Red", Color.RED)),
				item("Blue", new StyledEditorKit.ForegroundAction("Blue", Color.BLUE))));
	}

	private static JMenuItem item(String text, Action action) {
		JMenuItem item = new JMenuItem(action);
		item.setText(text);
		return item;
	}

	private static JMenu menu(String text, JMenuItem... items) {
		JMenu menu = new JMenu(text);
		for (JMenuItem item : items) menu.add(item);
		return menu;
	}

	public JTextPane getTextPane() {
		return textPane;
	}

	public JMenuBar getMenuBar() {
		return menuBar;
	}

	public void setDocumentText(String html) {
		textPane.setText(html);
	}

	public String getDocumentText() {
		return textPane.getText();
	}

	public void setCaretPosition(int pos) {
		textPane.setCaretPosition(pos);
	}
}
