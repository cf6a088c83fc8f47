/*
 * Gives text components a right-click menu with cut, copy, paste, delete and select all.
 * registerComponent attaches a mouse listener to a component. Each right-click builds a fresh
 * menu, points its target field at the clicked component, disables the editing items when that
 * component is read-only, and shows the menu at the click position. Every menu item forwards to
 * the matching JTextComponent operation on that target.
 */
package dornelix.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class TextPopup extends JPopupMenu {
  static final long serialVersionUID = 23332234242423L;

  private JMenuItem jmiCopy = null;

  JMenuItem jmiPaste = null;

  private JMenuItem jmiSelAll = null;

  JMenuItem jmiCut = null;

  JMenuItem jmiDelete = null;

  static {
    // This is a static setter on JPopupMenu, so from class load on, the program-wide default is
    // heavyweight popups, which can draw over heavyweight components.
    setDefaultLightWeightPopupEnabled(false);
  }

  /**
   * Target of all five actions. It stays null until registerComponent sets it, so the menu works
   * only when shown through that method.
   */
  JTextComponent tc = null;

  /**
   * This is the default constructor
   */
  public TextPopup() {
    super();
    initialize();
  }

  /**
   * This method initializes this
   */
  private void initialize() {
    // This order is the menu's visual order. Each getter creates its item on first call, which
    // also fills the fields that registerComponent later enables or disables.
    add(getJmiCut());
    add(getJmiCopy());
    add(getJmiPaste());
    add(getJmiDelete());
    addSeparator();
    add(getJmiSelAll());
  }

  /**
   * This method initializes jmiCopy
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJmiCopy() {
    if (jmiCopy == null) {
      jmiCopy = new JMenuItem();
      jmiCopy.setText(Strings.getString("TextPopup.copy")); //$NON-NLS-1$
      jmiCopy.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          tc.copy();
        }
      });
    }
    return jmiCopy;
  }

  /**
   * This method initializes jmiPaste
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJmiPaste() {
    if (jmiPaste == null) {
      jmiPaste = new JMenuItem();
      jmiPaste.setText(Strings.getString("TextPopup.paste")); //$NON-NLS-1$
      jmiPaste.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          tc.paste();
        }
      });
    }
    return jmiPaste;
  }

  /**
   * This method initializes jmiSelAll
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJmiSelAll() {
    if (jmiSelAll == null) {
      jmiSelAll = new JMenuItem();
      jmiSelAll.setText(Strings.getString("TextPopup.selectAll")); //$NON-NLS-1$
      jmiSelAll.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          tc.selectAll();
        }
      });
    }
    return jmiSelAll;
  }

  /**
   * comp must be a JTextComponent, because the handler casts it on each right-click.
   */
  public static void registerComponent(final Component comp) {
    comp.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // Only the right (third) button opens the menu, and other buttons are ignored.
        if (e.getButton() != MouseEvent.BUTTON3) {
          return;
        }
        // A new menu is built per click, so the enabled states always reflect the component's
        // editability at that moment.
        TextPopup textPopup = new TextPopup();
        textPopup.tc = (JTextComponent) comp;
        boolean editable = textPopup.tc.isEditable();
        // Copy and select all stay enabled because they do not change the text, while the three
        // items that do change it follow isEditable.
        textPopup.jmiCut.setEnabled(editable);
        textPopup.jmiPaste.setEnabled(editable);
        textPopup.jmiDelete.setEnabled(editable);
        textPopup.show(comp, e.getX(), e.getY());
      }
    });
  }

  /**
   * This method initializes jmiCut
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJmiCut() {
    if (jmiCut == null) {
      jmiCut = new JMenuItem();
      jmiCut.setText(Strings.getString("TextPopup.cut")); //$NON-NLS-1$
      jmiCut.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          tc.cut();
        }
      });
    }
    return jmiCut;
  }

  /**
   * This method initializes jmiDelete
   * 
   * @return javax.swing.JMenuItem
   */
  private JMenuItem getJmiDelete() {
    if (jmiDelete == null) {
      jmiDelete = new JMenuItem();
      jmiDelete.setText(Strings.getString("TextPopup.delete")); //$NON-NLS-1$
      jmiDelete.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent e) {
          // Replacing the selection with an empty string removes the selected text. With no
          // selection, nothing is removed.
          tc.replaceSelection("");
        }
      });
    }
    return jmiDelete;
  }
}
