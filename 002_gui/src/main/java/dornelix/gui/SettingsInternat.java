/*
 * Lets the user pick country, language, default codepage and send codepage in editable combo
 * boxes, each filled and preselected from Context while the page is built. applyChanges rewrites
 * the matching dornelix.gui lines of the file from Context.getSettingsFile, then updates the
 * Context fields, the Strings and HelpStrings language and the codepages of Context.mailBean. Each
 * edit calls setStateChanged or one of the codepage handlers, which have the same effect and
 * enable the frame's Apply button.
 */
package dornelix.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import dornelix.core.common.ComUtils;
import dornelix.core.common.IOUtils;

public class SettingsInternat extends JPanel implements SettingsPanel {
    static final long serialVersionUID = 5641570478220154063L;
    private boolean stateChanged = false; // Indicates if any changes in panel made. 
    private boolean applyAnyway = false; // Indicates that changes should be applied even if no state change detected. 
    private SettingsFrame parent = null;
    private JLabel jlLanguage = null;
    private JComboBox jcbLang = null;
    private JLabel jlCpDefault = null;
    private JComboBox jcbCpDefault = null;
    private JLabel jlCpSend = null;
    private JComboBox jcbCpSend = null;
    private JLabel jlCountry = null;
    private JComboBox jcbCountry = null;
    /**
     * This is the default constructor
     */
    public SettingsInternat() {
        super();
        initialize();
    }
    /**
     * This method initializes this
     */
    private void initialize()
    {
        jlCountry = new JLabel();
        jlCountry.setText("Country:");
        jlCountry.setPreferredSize(new Dimension(110, 16));
        jlCpSend = new JLabel();
        jlCpSend.setText("Send codepage:");
        jlCpSend.setPreferredSize(new Dimension(110, 16));
        jlCpDefault = new JLabel();
        jlCpDefault.setText("Default codepage:");
        jlCpDefault.setPreferredSize(new Dimension(110, 16));
        jlLanguage = new JLabel();
        jlLanguage.setText("Language:");
        jlLanguage.setPreferredSize(new Dimension(110, 16));
        this.setSize(new Dimension(300, 200));
        this.setPreferredSize(new Dimension(300, 200));
        this.add(jlCountry, null);
        this.add(getJcbCountry(), null);
        this.add(jlLanguage, null);
        this.add(getJcbLang(), null);
        this.add(jlCpDefault, null);
        this.add(getJcbCpDefault(), null);
        this.add(jlCpSend, null);
        this.add(getJcbCpSend(), null);
    }
    /**
     * Makes the next applyChanges write even without edits; nothing in this class clears the flag,
     * so every later apply writes too.
     */
    public void setApplyAnyway()
    {
        applyAnyway = true;
    }
    /**
     * Returns without touching the file unless an edit was made or setApplyAnyway was called. The
     * file is read as UTF-8, rebuilt line by line and written back as UTF-8, and only then are the
     * new values pushed into the running application; a read or write failure throws before any of
     * that.
     */
    public void applyChanges() throws Exception
    {
        if (!stateChanged && !applyAnyway)
            return;
        // Get current settings configuration file.
        File sf = Context.getSettingsFile();
        // Read file.
        String settings = IOUtils.readFile(sf, "UTF-8");
        // Splitting on both \r and \n treats CRLF as one break and drops blank lines, so the
        // rewritten file has only \n endings and no empty lines.
        StringTokenizer st = new StringTokenizer(settings, "\r\n");
        StringBuffer sb = new StringBuffer();
        // An empty value for a key means its lines are neither replaced nor appended, so that
        // setting keeps its stored value.
        String country = ComUtils.nvl((String)jcbCountry.getSelectedItem()).toUpperCase();
        String lang = ComUtils.nvl((String)jcbLang.getSelectedItem()).toLowerCase();
        String defCp = ComUtils.nvl((String)jcbCpDefault.getSelectedItem());
        String sendCp = ComUtils.nvl((String)jcbCpSend.getSelectedItem());
        boolean countryFound = false;
        boolean langFound = false;
        boolean defCpFound = false;
        boolean sendCpFound = false;
        // Each line is matched against at most one key. Every line for a key is replaced, and keys
        // not found are appended at the end. Example: a file holding only
        // "dornelix.gui.language=en", with "fr" and "de" selected, becomes
        // "dornelix.gui.language=fr" followed by "dornelix.gui.country=DE".
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            if (!country.equals("") && line.matches("^dornelix.gui.country=.*$")) {
                countryFound = true;
                line = line.replaceFirst("^dornelix.gui.country=.*$", "dornelix.gui.country=".concat(country));
            } else
            if (!lang.equals("") && line.matches("^dornelix.gui.language=.*$")) {
                langFound = true;
                line = line.replaceFirst("^dornelix.gui.language=.*$", "dornelix.gui.language=".concat(lang));
            } else
            if (!defCp.equals("") && line.matches("^dornelix.gui.defaultCodepage=.*$")) {
                defCpFound = true;
                line = line.replaceFirst("^dornelix.gui.defaultCodepage=.*$", "dornelix.gui.defaultCodepage=".concat(defCp));
            } else
            if (!sendCp.equals("") && line.matches("^dornelix.gui.sendCodepage=.*$")) {
                sendCpFound = true;
                line = line.replaceFirst("^dornelix.gui.sendCodepage=.*$", "dornelix.gui.sendCodepage=".concat(sendCp));
            }
            sb.append(line + "\n");
        }
        if (!countryFound && !country.equals("")) {
            sb.append("dornelix.gui.country=" + country + "\n");
        }
        if (!langFound && !lang.equals(""))
            sb.append("dornelix.gui.language=" + lang + "\n");
        if (!defCpFound && !defCp.equals(""))
            sb.append("dornelix.gui.defaultCodepage=" + defCp + "\n");
        if (!sendCpFound && !sendCp.equals(""))
            sb.append("dornelix.gui.sendCodepage=" + sendCp + "\n");
        // The whole rebuilt text replaces the old file.
        ByteArrayInputStream bais = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
        IOUtils.writeFile(bais, sf);
        // Context changes only after the file is written, so a failed write leaves the running
        // values as they were.
        if (!country.equals(""))
            Context.country = country;
        if (!lang.equals("")) {
            Strings.setLanguage(lang);
            HelpStrings.setLanguage(lang);
            Context.language = lang;
        }
        if (!defCp.equals("")) {
            Context.defaultCodepage = defCp;
            // The mail bean is updated only when one exists; otherwise only Context holds the new
            // codepage.
            if (Context.mailBean != null)
                Context.mailBean.setDefaultCodePage(defCp);
        }
        if (!sendCp.equals("")) {
            Context.sendCodepage = sendCp;
            if (Context.mailBean != null)
                Context.mailBean.setSendCodePage(sendCp);
        }
        stateChanged = false;
    }
    /**
     * Left empty because each combo box is preselected from Context in its getter during
     * initialize.
     */
    public void readSettings() throws Exception {
    }
    public void setParent(SettingsFrame parent)
    {
        this.parent = parent;
    }
    /**
     * This method initializes jcbLang      
     *  
     * @return javax.swing.JComboBox    
     */
    private JComboBox getJcbLang()
    {
        if (jcbLang == null) {
            // Derives a language code from each file name: when the first '_' is followed by
            // exactly two characters before the first '.', those two are taken, so
            // "strings_fr.properties" gives "fr" ('_' at 7, '.' at 10). Any other name is listed
            // whole. The list is sorted, and with no files the combo starts empty.
            String[] files = Context.getLanguageFiles();
            String[] langs = null;
            if (files != null) {
                langs = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    int sIdx = files[i].indexOf('_');
                    int eIdx = files[i].indexOf('.');
                    if (sIdx == -1 || eIdx == -1 || (eIdx - sIdx) != 3)
                        langs[i] = files[i];
                    else
                        langs[i] = files[i].substring(sIdx + 1, eIdx);
                }
                Arrays.sort(langs);
            }
            if (langs == null) {
                jcbLang = new JComboBox<String>();
            } else {
                jcbLang = new JComboBox<String>(langs);
            }
            // The listener is added after this preselection because setSelectedItem fires an
            // action event, which would otherwise mark the page changed before any edit.
            if (Context.language != null)
                jcbLang.setSelectedItem(Context.language);
            jcbLang.setPreferredSize(new Dimension(150, 20));
            jcbLang.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    setStateChanged();
                }
            });
            // Editable, so a value not in the list can be typed and is then written as entered.
            jcbLang.setEditable(true);
        }
        return jcbLang;
    }
    void setStateChanged()
    {
        stateChanged = true;
        if (parent != null)
            parent.setStateChanged();
    }
    /**
     * This method initializes jcbCpDefault    
     *  
     * @return JCombobox    
     */
    private JComboBox getJcbCpDefault()
    {
        if (jcbCpDefault == null) {
            // Both codepage combos list Charsets.getCpArraySorted and start on the matching
            // Context value.
            jcbCpDefault = new JComboBox<String>(Charsets.getCpArraySorted());
            jcbCpDefault.setSelectedItem(Context.defaultCodepage);
            jcbCpDefault.setPreferredSize(new Dimension(150, 20));
            jcbCpDefault.setEditable(true);
            jcbCpDefault.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    jcbCpDefault_actionPerformed(e);
                }
            });
        }
        return jcbCpDefault;
    }
    void jcbCpDefault_actionPerformed(ActionEvent e)
    {
        stateChanged = true;
        if (parent != null)
            parent.setStateChanged();
    }
    /**
     * This method initializes jcbCpSend     
     *  
     * @return JCombobox    
     */
    private JComboBox getJcbCpSend()
    {
        if (jcbCpSend == null) {
            jcbCpSend = new JComboBox<String>(Charsets.getCpArraySorted());
            jcbCpSend.setSelectedItem(Context.sendCodepage);
            jcbCpSend.setPreferredSize(new Dimension(150, 20));
            jcbCpSend.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    jcbCpSend_actionPerformed(e);
                }
            });
            jcbCpSend.setEditable(true);
        }
        return jcbCpSend;
    }
    void jcbCpSend_actionPerformed(ActionEvent e)
    {
        stateChanged = true;
        if (parent != null)
            parent.setStateChanged();
    }
    /**
     * This method initializes jcbCountry      
     *  
     * @return javax.swing.JComboBox    
     */
    private JComboBox getJcbCountry()
    {
        if (jcbCountry == null) {
            // Country choices come from Context.countries, with the current country preselected
            // when it is set.
            jcbCountry = new JComboBox<String>(Context.countries);
            if (Context.country != null)
                jcbCountry.setSelectedItem(Context.country);
            jcbCountry.setPreferredSize(new Dimension(150, 20));
            jcbCountry.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    setStateChanged();
                }
            });
            jcbCountry.setEditable(true);
        }
        return jcbCountry;
    }
}
