package dornelix.gui;

/**
 * Implemented by extension setting panel.
 * These panels are inserted into the settings dialog.
 */
public interface SettingsPanel {
    /**
     * If panel state changed - apply the changes.
     */
    void applyChanges() throws Exception;
    /**
     * Read settings values and place it into panel.
     */
    void readSettings() throws Exception;
    /**
     * Used to initialize interaction with Settings window.
     */
    void setParent(SettingsFrame parent);
}
