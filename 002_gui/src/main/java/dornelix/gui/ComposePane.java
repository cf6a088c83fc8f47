/*
 * Wraps the message body editor. For text/plain it uses a plain JEditorPane inside a scroll pane,
 * and for text/html an Ekit HTML editor, chosen by the stored content type. setContentType sets
 * the type; getComponent then creates the matching editor lazily and drops its reference to the
 * other one. The text, caret, selection and menu methods forward to whichever editor the type
 * selects. They need getComponent to have run after the latest setContentType, because the editors
 * exist only once it creates them.
 */
package dornelix.gui;

import com.hexidec.ekit.EkitCore;

import java.awt.Component;

import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JScrollPane;

public class ComposePane {
    private JScrollPane jScrollPane1 = null;
    private JEditorPane jepPlainText = null;
    /**
     * Stored in lower case and defaults to plain text. Any other value makes getComponent,
     * getText, getSelectedText and getMenu return null, and the setters do nothing.
     */
    private String contentType = "text/plain";
    private EkitCore ekitCore = null;

    public void setContentType(String contentType) {
        // A null argument throws NullPointerException from toLowerCase.
        this.contentType = contentType.toLowerCase();
    }

    public String getContentType() {
        return this.contentType;
    }

    public Component getComponent() {
        if (contentType.equalsIgnoreCase("text/plain")) {
            // Clearing the other editor means switching back later builds a fresh one, so text in
            // the discarded editor is not carried over.
            ekitCore = null;
            return getJScrollPane1();
        } else if (contentType.equalsIgnoreCase("text/html")) {
            jepPlainText = null;
            jScrollPane1 = null;
            return getEkitCore();
        } else {
            return null;
        }
    }

    private JScrollPane getJScrollPane1() {
        if (jScrollPane1 == null) {
            jScrollPane1 = new JScrollPane();
            jScrollPane1.setViewportView(getJepPlainText());
        }
        return jScrollPane1;
    }

    private JEditorPane getJepPlainText() {
        if (jepPlainText == null) {
            jepPlainText = new JEditorPane();
            TextPopup.registerComponent(jepPlainText);
        }
        return jepPlainText;
    }

    /**
     * Builds the Ekit editor with Context.language, Context.country and a fixed string of codes as
     * the last argument. Its text pane is registered with TextPopup, the same as the plain editor.
     */
    private EkitCore getEkitCore() {
        if (ekitCore == null) {
            ekitCore = new EkitCore(null,
                    null,
                    null,
                    null,
                    null,
                    true,
                    false,
                    true,
                    true,
                    Context.language,
                    Context.country,
                    false,
                    false,
                    false,
                    false,
                    "NW|OP|SV|SP|CT|CP|PS|SP|UN|RE|SP|FN|SP|UC|UM|SP|SR|*|BL|IT|UD|SP|SK|SU|SB|SP|AL|AC|AR|AJ|SP|UL|OL|SP|LK|*|ST|SP|FO"
            );

            TextPopup.registerComponent(ekitCore.getTextPane());
        }
        return ekitCore;
    }

    public void setText(String str) {
        if (contentType.equalsIgnoreCase("text/plain")) {
            jepPlainText.setText(str);
        } else if (contentType.equalsIgnoreCase("text/html")) {
            ekitCore.setDocumentText(str);
        }
    }

    public void setCaretPosition(int pos) {
        if (contentType.equalsIgnoreCase("text/plain")) {
            jepPlainText.setCaretPosition(pos);
        } else if (contentType.equalsIgnoreCase("text/html")) {
            ekitCore.setCaretPosition(pos);
        }
    }

    public String getText() {
        String ret = null;
        if (contentType.equalsIgnoreCase("text/plain")) {
            ret = jepPlainText.getText();
        } else if (contentType.equalsIgnoreCase("text/html")) {
            ret = ekitCore.getDocumentText();
        }
        return ret;
    }

    public String getSelectedText() {
        String ret = null;
        if (contentType.equalsIgnoreCase("text/plain")) {
            ret = jepPlainText.getSelectedText();
        } else if (contentType.equalsIgnoreCase("text/html")) {
            ret = ekitCore.getTextPane().getSelectedText();
        }
        return ret;
    }

    /**
     * Gathers the HTML editor's menus into one menu titled from Strings. Plain text has no such
     * menus, so null is returned.
     */
    public JMenu getMenu() {
        if (contentType.equalsIgnoreCase("text/plain")) {
            return null;
        } else if (contentType.equalsIgnoreCase("text/html")) {
            JMenu jMenu = new JMenu();
            jMenu.setText(Strings.getString("ComposeFrame.menuHtmlEditor"));

            // Moves menus 1 to 5 of Ekit's menu bar into one menu. Menu 0 is left out. Each add takes the
            // menu out of the bar, so the next one is always at index 1.
            for (int i = 1; i < 6; i++) {
                jMenu.add(ekitCore.getMenuBar().getMenu(1));
            }
            return jMenu;
        } else {
            return null;
        }
    }

}
