/*
 * Declares a pane that supplies its Component, accepts a content type, text, caret position and
 * size, and answers needAwt and needSwing.
 */
package dornelix.gui;

import java.awt.Component;
import java.awt.Dimension;

// ContentPane interface
public interface ContentPane {
    public Component getComponent();

    public void setContentType(String str);

    public void setText(String str);

    public void setCaretPosition(int pos);

    public String getContentType();

    public void setSize(Dimension dim);

    public boolean needAwt();

    public boolean needSwing();
}
