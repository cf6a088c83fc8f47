/*
 * Looks up help texts by key in the "help" resource bundle and decodes each value as UTF-8 through
 * ComUtils.getStringInternals. Any failure returns the key wrapped in exclamation marks, so key
 * "x" gives "!x!".
 */
package dornelix.gui;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import dornelix.core.common.ComUtils;

/**
 * Container for GUI help messages.
 */
public class HelpStrings {
    private static final String BUNDLE_NAME = "help"; //$NON-NLS-1$
    /**
     * Stays empty until setLanguage is called; until then the bundle is loaded for the default
     * locale.
     */
    private static String lang = "";

    private static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    public static String getString(String key) {
        try {
            return ComUtils.getStringInternals(RESOURCE_BUNDLE.getString(key), "UTF-8");
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        } catch (Exception e) {
            return '!' + key + '!';
        }
    }

    
    public static String getLanguage() {
        return lang;
    }


    public static void setLanguage(String lang) {
        HelpStrings.lang = lang;
        // Builds a locale with no country, so the bundle is chosen by language alone.
        Locale locale = new Locale(lang, "");
        RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, locale);
    }
}
