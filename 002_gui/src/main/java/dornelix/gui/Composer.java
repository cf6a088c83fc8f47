/*
 * Callbacks ComposeHeader makes to its compose window: setSigHeader after recipient changes, and
 * changeFromAddr after a sender selection.
 */
package dornelix.gui;

public interface Composer {
    public void setSigHeader();

    public void changeFromAddr();
}
