/*
 * Keeps the character sets offered to the user as groups of {label, charset name} pairs and
 * derives lookups from them. Static initialisation loads the five groups in turn into one table
 * from label to name and one from name back to label, plus a separate table from Java-style names
 * to MIME names. getCpForName and getNameForCp read those tables, while getCpArray and
 * getCpArraySorted flatten the name column of all groups into one list.
 */
package dornelix.gui;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

public class Charsets {
    public static final String[][] Global =
    {
        {"UTF-8", "utf-8"},
        {"UTF-16", "utf-16"},        
        {"US-ASCII", "us-ascii"}
    };

    /**
     * West European Languages
     */
    public static final String[][] WestEuropean =
    {
        {"Western (Windows-1252)", "windows-1252"},
        {"Western (ISO-8859-1)", "iso-8859-1"},
        {"Western (ISO-8859-15)", "iso-8859-15"},
        {"Greek (ISO-8859-7)", "iso-8859-7"},
        {"Greek (Windows-1253)", "windows-1253"},
        {"South European (ISO-8859-3)", "iso-8859-3"}
    };
    
    /**
     * East European Languages
     */
    public static final String[][] EastEuropean =
    {
        {"Baltic (ISO-8859-4)", "iso-8859-4"},
        {"Baltic (ISO-8859-13)", "iso-8859-13"},
        {"Baltic (Windows-1257)", "windows-1257"},
        {"Central European (ISO-8859-2)", "iso-8859-2"},
        {"Cyrillic (ISO-8859-5)", "iso-8859-5"},
        {"Cyrillic (KOI8-R)", "koi8-r"},
        {"Cyrillic (Windows-1251)", "windows-1251"}
    };
    
    /**
     * East Asian Languages
     */
    public static final String[][] EastAsian =
    {
        {"Chinese (EUC-CN)", "EUC-CN"},
        {"Chinese Simplified (GBK)", "GBK"},
        {"Chinese Simplified (GB18030)", "GB18030"},
        {"Chinese Traditional (Big5)", "Big5"},
        {"Chinese Traditional (Big5-HKSCS)", "Big5-HKSCS"},
        {"Taiwanese (EUC-TW)", "EUC-TW"},
        {"Japanese (EUC-JP)", "EUC-JP"},
        {"Japanese (Shift_JIS)", "Shift_JIS"},
        {"Japanese (ISO-2022-JP)", "ISO-2022-JP"},
        {"Windows (31J)", "31J"},
        {"Korean (EUC-KR)", "EUC-KR"},
        {"Korean (JOHAB)", "JOHAB"},
        {"Korean (ISO-2022-KR)", "ISO-2022-KR"}        
    };
    
    /**
     * Southeast & Southwest Asian Languages
     */
    public static final String[][] SeAndSwAsian =
    {
        {"Thai (TIS-620)", "TIS-620"},        
        {"Turkish (ISO-8859-9)", "ISO-8859-9"},
        {"Turkish (Windows-1254)", "windows-1254"},
        {"Vietnamese (Windows-1258)", "windows-1258"}
    };

    /**
     * Maps Java's own charset names in the first column to MIME names in the second; these rows
     * feed only htJavaToMime, not the label tables.
     */
    public static final String[][] JavaToMime =
    {
        {"Cp1251", "Windows-1251"},
        {"Cp866", "CP866"},
        {"KOI8_R", "KOI8-R"},
        {"ISO8859_5", "ISO-8859-5"}
    };

    public static final Hashtable htJavaToMime = new Hashtable();


    static
    {
        // Static blocks and initializers run in textual order, so JavaToMime is already set here;
        // it loads key-first, e.g. "KOI8_R" to "KOI8-R".
        populateFromArray(htJavaToMime, JavaToMime, false);
    }


    /**
     * Label to charset name, e.g. "Cyrillic (KOI8-R)" to "koi8-r"; htRevCharsets holds the same
     * pairs reversed.
     */
    private static final Hashtable htCharsets;
    private static final Hashtable htRevCharsets;


    static
    {
        htCharsets = getHashtable(false);
        htRevCharsets = getHashtable(true);
    }


    /**
     * Copies each two-element row into ht, keyed by column 0 unless reverse is set; a key repeated
     * in the chosen column keeps the pair put last.
     */
    private static void populateFromArray(Hashtable ht, String[][] array, boolean reverse)
    {
        for (int i = 0; i < array.length; i++)
        {
            if (reverse)
                ht.put(array[i][1], array[i][0]);
            else
                ht.put(array[i][0], array[i][1]);
        }
    }


    private static Hashtable getHashtable(boolean reverse)
    {
        // The capacity is the total pair count, 33 with the present groups.
        Hashtable result = new Hashtable(Global.length + WestEuropean.length + EastEuropean.length +
                EastAsian.length + SeAndSwAsian.length);

        populateFromArray(result, Global, reverse);
        populateFromArray(result, WestEuropean, reverse);
        populateFromArray(result, EastEuropean, reverse);
        populateFromArray(result, EastAsian, reverse);
        populateFromArray(result, SeAndSwAsian, reverse);

        return result;
    }


    public static String getCpForName(String name)
    {
        // Returns null when name is not one of the labels; the lookup is case-sensitive.
        return (String) htCharsets.get(name);
    }


    public static String getNameForCp(String cp)
    {
        String name = (String) htRevCharsets.get(cp);
        // A name with no label, e.g. "Cp866", is returned unchanged so it can be shown as is.
        if (name == null)
            name = cp;
        return name;
    }

    
    /**
     * Copies each group's names at a running offset in declaration order: Global fills 0-2,
     * WestEuropean 3-8, EastEuropean 9-15, EastAsian 16-28 and SeAndSwAsian 29-32.
     */
    public static String[] getCpArray()
    {
        String[] cps = new String[Global.length + WestEuropean.length + EastEuropean.length +
                EastAsian.length + SeAndSwAsian.length];

        System.arraycopy(getCpArray(Global), 0, cps, 0, Global.length);
        System.arraycopy(getCpArray(WestEuropean), 0, cps, Global.length, WestEuropean.length);
        System.arraycopy(getCpArray(EastEuropean), 0, cps, Global.length + WestEuropean.length,
                EastEuropean.length);
        System.arraycopy(getCpArray(EastAsian), 0, cps, Global.length + WestEuropean.length +
                EastEuropean.length, EastAsian.length);
        System.arraycopy(getCpArray(SeAndSwAsian), 0, cps, Global.length + WestEuropean.length +
                EastEuropean.length + EastAsian.length, SeAndSwAsian.length);

        return cps;
    }


    private static String[] getCpArray(String[][] cps)
    {
        String[] res = new String[cps.length];

        for (int i = 0; i < cps.length; i++)
            res[i] = cps[i][1];

        return res;
    }

    
    public static String[] getCpArraySorted()
    {
        // getCpArray builds a new array, so sorting it leaves the group arrays untouched.
        String[] result = getCpArray();
        Arrays.sort(result, new Comparator()
        {
            public int compare(Object first, Object second)
            {
                // Ignoring case puts "iso-8859-1" before "JOHAB", where a plain compareTo would
                // put the upper-case name first.
                return ((String) first).compareToIgnoreCase((String) second);
            }            
        });

        return result;
    }


}
