/*
 * Static helpers for text, dates, byte sizes and the running Java version; the class keeps no
 * instance state and its private constructor blocks instantiation. Coder.getPartHeader uses
 * getStringInternals to turn header text whose chars carry raw bytes into text of a chosen code
 * page.
 */
package dornelix.core.common;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * common utility functions 
 */
public class ComUtils {
    
    public static final long MILLISECS_PER_HOUR = 60L * 60 * 1000;
    private ComUtils() {
    }

    /**
     * Reinterprets the low byte of each char as a byte in the given code page.
     */
    public static String getStringInternals(String str, String codePage) throws Exception {
        char[] chars = str.toCharArray();
        byte bytes[] = new byte[chars.length];
        // The cast keeps only the low 8 bits of each char; for example the chars 0xC3 0xA9 decoded
        // as "UTF-8" give the single char é.
        for (int i = 0; i < chars.length; i++) bytes[i] = (byte) chars[i];
        return new String(bytes, codePage);
    }
    
    /**
     * Only "true" or "false", in any case, change the result; null, empty or anything else such as
     * "yes" gives defaultValue.
     */
    public static boolean parseBoolean(String boolString, boolean defaultValue){
        boolean result = defaultValue;
        if (boolString == null) boolString = "";
        if (boolString.equalsIgnoreCase("true")) result = true;
        if (boolString.equalsIgnoreCase("false")) result = false;
        return result;
    }

    public static String nvl(String value, String defValue){
        if (value == null) return defValue;
        return value;
    }
    
    public static String nvl(String value){
        if (value == null) return "";
        return value;
    }
    
    public static String getDateString(Date date, String lang, String format) {
        if (date == null) return "";
        if (format == null) format = "EEE, MMM d, yyyy hh:mm aaa";
        Locale locale = new Locale(lang);
        SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
        StringBuffer sb = new StringBuffer();
        // The FieldPosition is required by this format overload; only the filled buffer is used.
        sdf.format(date, sb, new FieldPosition(0));
        return sb.toString();
    }

    public static String getSizeString(long size) {
        double dsize = size;
        String unit = "b";
        
        // Sizes below 1024, negative ones included, and sizes of 1024^5 and above are shown as the
        // raw count with unit "b".
        if (size < 1024) {
            return (new StringBuffer()).append(String.valueOf(size)).append(" ").append(unit).toString();
        }
        else if (size < 1024*1024) {
            dsize /= 1024;
            unit = "Kb";
        }
        else if (size < 1024*1024*1024) {
            dsize /= 1024*1024;
            unit = "Mb";
        }
        else if (size < 1024L*1024*1024*1024) {
            dsize /= 1024*1024*1024;
            unit = "Gb";
        }
        else if (size < 1024L*1024*1024*1024*1024) {
            dsize /= 1024L*1024*1024*1024;
            unit = "Tb";
        }
        else return (new StringBuffer()).append(String.valueOf(size)).append(" ").append(unit).toString();
        // Truncates to one decimal rather than rounding: 1100 bytes give 1.074 Kb, then 10, then
        // 1.0 Kb; 1536 gives 1.5 Kb.
        dsize = (long)(dsize*10);
        dsize /= 10;
        return (new StringBuffer()).append(String.valueOf(dsize)).append(" ").append(unit).toString();
    }

    public static String getTextFromHtml(String html) {
        int oldIdx = 0;     
        int startIdx = -1;
        int endIdx = -1;
        StringBuffer sb = new StringBuffer();
        
        html = ComUtils.nvl(html);
        html = html.trim();
        
        // Each pass copies the text before the next '<' and jumps past the next '>'; the loop
        // stops when either is missing or the '>' comes first, e.g. "<b>Hi</b>" yields "Hi".
        while ((startIdx = html.indexOf('<', oldIdx)) != -1 &&
                (endIdx = html.indexOf('>', oldIdx)) != -1 &&
                endIdx > startIdx) {
            
            sb.append(html.substring(oldIdx, startIdx));
            oldIdx = endIdx + 1;

        }
        
        sb.append(html.substring(oldIdx));
        
        return sb.toString().trim().
        replaceAll("</", "").
        replaceAll("<", "").
        replaceAll(">", "");
    }

    public static float getJavaVersion() {
        float version = -1;
        String javaVer = System.getProperty("java.version");
        
        if (javaVer != null) {
            // "1.8.0_292" gives 1 and 8, so 1.8; "17.0.1" gives 17.0; with fewer than two dots
            // ver1 stays "-1" and the method returns -1, as it does when either part is not a
            // number.
            int idx0 = javaVer.indexOf('.');
            int idx1 = -1;
            String ver0 = javaVer;
            String ver1 = "-1";
            if (idx0 != -1) {
                ver0 = javaVer.substring(0,idx0);
                idx1 = javaVer.indexOf('.', idx0+1);
                if (idx1 != -1) ver1 = javaVer.substring(idx0+1,idx1);
            }
            
            int iver0 = -1;
            int iver1 = -1;
            
            try {
                iver0 = Integer.parseInt(ver0);
                iver1 = Integer.parseInt(ver1);
            } 
            catch(Exception exc) {
                exc.printStackTrace();
            }
            
            if (iver1 != -1) version = (iver0+iver1/10f);
            
        }

        return version;
    }
    
    
}
