package dornelix.gui;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import dornelix.core.common.ComUtils;

/**
 * manage internal strings
 * 
 **/
public class Strings
{
	private static final String BUNDLE_NAME = "strings";

	private static String lang = "";
	/**
	 * Loaded for the default locale when the class is first used. A missing bundle makes class
	 * initialization fail.
	 */
	private static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	/**
	 * get localized string, or the key enclosed in '!' if it cannot be read
	 * 
	 * @param key
	 */
	public static String getString(String key)
	{
		// Fallback for a missing key or a failed conversion. For example, "okButton" gives
		// "!okButton!".
		String result = new StringBuffer(String.valueOf('!')).append(key).append('!').toString();
		try
		{
			key = RESOURCE_BUNDLE.getString(key);
			if (key != null)
			{
				result = ComUtils.getStringInternals(key, "UTF-8");
			}
		}
		catch (MissingResourceException e)
		{
			//ignore
		}
		catch (Exception e)
		{
			//ignore
		}

		return result;
	}

	/**
	 * get current language
	 */
	public static String getLanguage()
	{
		return lang;
	}

	/**
	 * set program language
	 * 
	 * @param lang
	 */
	public static void setLanguage(String lang)
	{
		Strings.lang = lang;

		// The country is empty, so only the language selects the bundle. Labels that already exist
		// keep their old text.
		Locale locale = new Locale(lang, "");
		RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, locale);
	}

}
