/*
 * Converts MIME header text to and from encoded words such as "=?charset?B?...?=" (Base64) and
 * "=?charset?Q?...?=", and turns one filename* header style into a name. decode unfolds the text
 * and picks by regular expression between decodeQnB, decodeXimian and a repair of a word that
 * lacks its closing '?'. decodeQnB copies plain text and hands each word's payload to decodeB or
 * decodeQ, using the caller's codePage or the word's own charset, the latter replaced by the
 * instance default when unsupported or ignored. getPartHeader runs javax.mail header values
 * through this chain and falls back to the raw values on any error.
 */
package dornelix.core.mail;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import javax.mail.Part;

import dornelix.core.common.ComUtils;

/**
 * coder class for BASE64 et QnB 
 */
public class Coder {
    
    /**
     * A char's index is its 6-bit value; encodeBASE64 reads by index and decodeB looks values up
     * with indexOf.
     */
    private final static String strBase64 = 
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    
    /**
     * A full encoded word: "=?", a charset of word chars and '-', '?', mode Q or B in any case,
     * '?', any text, "?="; the greedy .* may span several words.
     */
    private final static String patternQnB = "=\\?[\\w-]+\\?[QBqb]\\?.*\\?=";
    /**
     * An encoded word at the end of the input whose final '=' has no '?' before it.
     */
    private final static String badPatternQnB = "=\\?[\\w-]+\\?[QBqb]\\?.*[^\\?]=$";
    /**
     * "filename*", an optional "N*" index, '=', an optional "charset''" prefix, then anything.
     */
    private final static String patternXimian = "^filename\\*(\\d+\\*)?=([\\w-]+'')?.*$";
    
    /**
     * internal code page
     */
    private String mDefaultCodePage = null;
    
    /**
     * code pages replaced by the alternative code page when decoding
     */
    private String[] mIgnoredCodePages = {
        "ascii",
        "usascii",
        "us-ascii",
        "iso8859-1",
        "iso-8859-1",
    };
    
    public Coder(String defaultCodePage) {
        mDefaultCodePage = defaultCodePage;
    }
    
    /**
     * set default code page
     */
    public synchronized void setDefaultCodePage(String defaultCodePage) {
        mDefaultCodePage = defaultCodePage;
    }
    
    /**
     * get default code page
     */
    public synchronized String getDefaultCodePage() {
        return mDefaultCodePage;
    }
     
    public static String encodeBASE64(String source, String codePage) throws Exception {
        byte[] srcBytes = source.getBytes(codePage);
        String resStr = "";

        // Each pass turns 3 bytes into 4 chars; a missing second or third byte counts as 0 and its
        // char becomes '='. Example: "Hi" in us-ascii is 0x48 0x69, giving "SGk=" and then
        // "=?us-ascii?B?SGk=?=".
        for (int i = 0; i < srcBytes.length; i += 3) {
            byte r1 = 0, r2 = 0, r3 = 0, r4 = 0;
            byte b1 = srcBytes[i], 
            b2 = 0, 
            b3 = 0;
            
            /* set unchanged bytes */
            
            if (i + 1 < srcBytes.length) { 
                b2 = srcBytes[i + 1];
            }
            
            if (i + 2 < srcBytes.length) {
                b3 = srcBytes[i + 2];
            }
            
            /* manipulation with bits */
            
            r1 = (byte) (((b1 >> 2) & 0x3f));
            // The & masks clear the sign bits that >> copies in for bytes of 0x80 and above.
            r2 = (byte) (((b1 << 4) & 0x30) | ((b2 >> 4) & 0x0f));
            r3 = (byte) (((b2 << 2) & 0x3c) | ((b3 >> 6) & 0x03));
            r4 = (byte) (b3 & 0x3f);
            resStr += strBase64.charAt(r1);
            resStr += strBase64.charAt(r2);
            
            if (i + 1 < srcBytes.length) {
                resStr += strBase64.charAt(r3);
            } else resStr += '=';
            
            if (i + 2 < srcBytes.length) {
                resStr += strBase64.charAt(r4);
            } else resStr += '=';

        }
        
        return new StringBuffer()
        .append("=?").append(codePage)
        .append("?B?").append(resStr).append("?=").toString();
    }
    
    /**
     * @param codePage - if null uses defaultCodePage
     */
    public String decode(String source, String codePage) throws Exception {
        if (source == null) return "";

        // Unfolds header lines: a line break with the whitespace after it becomes one space, but
        // between two encoded words it is dropped, so adjacent encoded words join with no gap.
        source = source.replaceAll("\\?=[\\r\\n]+[\\s\\t]+=\\?","?==?");
        source = source.replaceAll("[\\r\\n]+[\\s\\t]+"," ");
        if (source.equals("")) return "";
        
        // One encoded word anywhere sends the whole text to decodeQnB, which keeps the plain parts
        // around it.
        if (Pattern.matches("^.*"+patternQnB+".*$",source)) {
            return decodeQnB(source, codePage);
        }
        else if (Pattern.matches(patternXimian,source)) {
            return decodeXimian(source);
        }
        else if (Pattern.matches("^.*"+badPatternQnB,source)) {
            // E.g. "=?utf-8?Q?abc=" becomes "=?utf-8?Q?abc?=", then decodes to "abc".
            source = source.replaceFirst("=$", "?=");
            return decodeQnB(source, codePage);
        }
        return source;
    }
    
    /**
     * weird Ximian Evolution format 
     */
    private static String decodeXimian(String parts)  throws Exception {
        // The name becomes "ATT" plus the hash. The extension after the last dot keeps its plain
        // chars and turns each "%XX" into the char of that hex code, so "pdf" and "%70%64%66" both
        // give ".pdf".
        String resStr = (new StringBuffer()).append("ATT").append(Integer.toString(parts.hashCode())).toString();
        
        // No dot gives -1 + 1 = 0, so only "ATT" and the hash, which may be negative, are
        // returned.
        int startIdx = parts.lastIndexOf(".") + 1;
        
        if (startIdx == 0) return resStr;
        StringTokenizer st;
        
        String ext = parts.substring(startIdx);
        st = new StringTokenizer(ext, "%");
        resStr+= ".";
        // Text before the first '%' is kept as is; a leading '%' means there is none.
        if (!ext.startsWith("%") && st.hasMoreTokens()) resStr += st.nextToken();
        while(st.hasMoreTokens()) {
            String token = st.nextToken();
            resStr += (char)Integer.valueOf(token.substring(0, 2), 16).intValue() + token.substring(2);
        }
        
        return resStr;
    }
    
    /**
     * With alternative "UTF-8": null, an unsupported name or "US-ASCII", matched
     * case-insensitively, all give "UTF-8", while "UTF-16" is kept.
     */
    public String checkCodePageIgnore(String codePage, String alternativeCodePage) {
        codePage = checkCodePage(codePage, alternativeCodePage); 
        if (mIgnoredCodePages != null) {
            for (int i = 0; i < mIgnoredCodePages.length; i++) {
                if (codePage.equalsIgnoreCase(mIgnoredCodePages[i])) {
                    codePage = alternativeCodePage;
                    break;
                }
            }
        }
        return codePage;
    }
   
    /**
     * @param codePage - if null uses defaultCodePage
     */
    private String decodeQnB(String source, String codePage) throws Exception {
        StringBuffer result = new StringBuffer();
        
        // Each pass decodes one encoded word and copies the plain text before it.
        while (true) {
            int startIdx = 0;
            
            //searching for QnB
            
            while (!Pattern.matches("^"+patternQnB+".*$",source)) {
                int fromIdx = 0;
                if (source.startsWith("=?")) fromIdx = 2;
                startIdx = source.indexOf("=?", fromIdx);
                result.append(source.substring(0, startIdx));
                source = source.substring(startIdx);
            }
            
            //extract code page
            
            int idx = 1; //skip =
            int oldIdx = ++idx; //skip first ?
            idx = source.indexOf("?", oldIdx);
            String charsetName = source.substring(oldIdx, idx); 

            // A non-null codePage overrides every word's charset; otherwise the word's own is
            // checked and may fall back to mDefaultCodePage.
            if(codePage == null) {
                charsetName = checkCodePageIgnore(charsetName, mDefaultCodePage);
            } else charsetName = codePage;

            //extract Q or B
            oldIdx = ++idx; //skip second ?
            idx = source.indexOf("?", oldIdx);
            String BorQ = source.substring(oldIdx, idx).toUpperCase();
            
            //extract QnB string
            oldIdx = ++idx; //skip third ?
            // The payload ends at the first "?=" after the mode.
            idx = source.indexOf("?=", oldIdx);
            String srcStr = source.substring(oldIdx, idx);
            
            // patternQnB allows only Q or B here, so one branch always runs.
            if (BorQ.equals("B")) result.append(decodeB(srcStr, charsetName));
            else if (BorQ.equals("Q")) result.append(decodeQ(srcStr, charsetName));
            
            source = source.substring(idx + 2); // skip ?=
            //search next QnB
            if (source.length() == 0) break;
                
            if (!Pattern.matches("^.*"+patternQnB+".*$",source)) {
                result.append(source);
                break;
            }
                
        }

        return result.toString();
    }
    
    private static String decodeQ(String source, String charsetName) throws Exception {
        String resStr = "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = 0; i < source.length(); i++) { //decode =XX hex escapes
            String hex = null;
            byte[] resbytes = new byte[1];
            char c = source.charAt(i);
            // Runs of =XX escapes are gathered as bytes and decoded together when a plain char or
            // the end comes, so a char split over several escapes stays whole: "caf=C3=A9" in
            // UTF-8 gives "café".
            if (c == '=') { 
                hex = source.substring(i + 1, i + 3);
                resbytes[0] = (byte) Integer.valueOf(hex, 16).intValue();
                baos.write(resbytes);
                i += 2;
            }
            else {
                if (baos.size() > 0) {
                    baos.flush();
                    resStr += new String(baos.toByteArray(), charsetName);
                    baos.reset();
                }
                resStr += (c == '_') ? ' ' : c; // in Q words '_' stands for a space
            }
        }
        if (baos.size() > 0) {
            baos.flush();
            resStr += new String(baos.toByteArray(), charsetName);
        }
        baos.close();
        return resStr;
    }

    
    private static String decodeB(String source, String charsetName) throws Exception {
        // Padding is stripped, then re-added to reach a multiple of 4: a remainder of 1 drops the
        // last char, which holds only 6 bits, and remainders of 2 and 3 get "==" and "=".
        source = source.replaceFirst("=+$","");
        int diff =  source.length() - (int)(Math.floor(source.length() / 4)) * 4;
        if (diff == 1) source = source.substring(0, source.length() - 1);
        else if (diff == 2) source += "=="; 
        else if (diff == 3) source += "=";
        if (source.equals("")) return "";
           
        int resLen = source.length() / 4 * 3;
        int srcLen = source.length();
        
        // Each trailing '=' takes one byte off the result and puts its position at or past srcLen,
        // so its value is read as 0 below.
        if(source.charAt(source.length() - 1) == '=') { --resLen; --srcLen; }
        if(source.charAt(source.length() - 2) == '=') { --resLen; --srcLen; }
        
        byte[] resBytes = new byte[resLen];
        char[] srcBytes = new char[source.length()];
        
        source.getChars(0, source.length(), srcBytes, 0);
        
        int counter = 0;
        
        // Example: "SGk" becomes "SGk=" with resLen 2; values 18, 6, 36 and 0 give 0x48 and 0x69,
        // "Hi", and the counter check skips the third byte.
        for(int i = 0; i < source.length(); i += 4) {
            byte r1, r2, r3, r4;
            r1 = (byte) (strBase64.indexOf(srcBytes[i]));
            r2 = (byte) (strBase64.indexOf(srcBytes[i + 1]));
            r3 = (byte) (strBase64.indexOf(srcBytes[i + 2]));
            r4 = (byte) (strBase64.indexOf(srcBytes[i + 3]));
            if (i + 2 >= srcLen) r3 = 0;
            if (i + 3 >= srcLen) r4 = 0;
            /* manipulation with bits */
            resBytes[counter] = (byte) (((r1 << 2) & 0xfc) | ((r2 >> 4) & 0x03));
            
            if (++counter < resLen) {
                resBytes[counter] = (byte) (((r2 << 4) & 0xf0) | ((r3 >> 2) & 0x0f));
            }
            if (++counter < resLen) {
                resBytes[counter] = (byte) (((r3 << 6) & 0xc0) | (r4 & 0x3f));
            }
            ++counter;
        }
        return new String(resBytes, charsetName);
    }
    
    /**
     * check that charset name is correct and supported
     */
    public static String checkCodePage(String codePage, 
            String alternativeCodePage) {
        // Support is probed by decoding one byte; an unsupported name gives alternativeCodePage,
        // which is not checked itself.
        if (codePage == null) {
            return alternativeCodePage;
        }
        try {
            byte[] dot = {'.'};
            new String(dot,0 , 1, codePage);
        }
        catch (UnsupportedEncodingException exc) {
            codePage = alternativeCodePage;
        }
        
        return codePage;
    }
 
    /**
     * check that charset name is correct and supported
     * 
     * @return null if not supported
     */
    public static String checkForceCodePage(String codePage) {
        // Unlike checkCodePage there is no fallback: null, empty or unsupported names all give
        // null.
        if (codePage == null || codePage.equals("")) return null;
        
        try {
            byte[] dot = {'.'};
            new String(dot,0 , 1, codePage);
        }
        catch (UnsupportedEncodingException exc) {
            return null;
        }
        
        return  codePage;
    }
    
    /**
     * @param codePage - code page used for non ascii text unless forceUnicode is set
     */
    public static String encodeBASE64ifNeeded(String source, 
            String codePage, 
            boolean forceUnicode) throws Exception {
        // Only all-ASCII text survives the us-ascii round trip unchanged, since other chars are
        // replaced; such text is returned as is.
        byte[] asciiBytes = source.getBytes("us-ascii");
        String asciiSource = new String(asciiBytes, "us-ascii");
        String result = null;
        if (source.equals(asciiSource)) {
            result = source;
        }
        else {
            // non ascii characters
            if (forceUnicode) result = encodeBASE64(source,"UTF-8");
            else result = encodeBASE64(source, codePage);
        }
        return result;
    }

    /**
     * decoded Part header
     */
    public String getPartHeader(Part part, String header, String codePage) throws Exception {
        // Each value's chars are reinterpreted as bytes in codePage, or the default code page when
        // it is null, then decoded; several values are joined with no separator.
        String[] hdrs = part.getHeader(header);
        if (hdrs == null) return "";
        StringBuffer result = new StringBuffer();
        
        try {
            for(int i=0; i < hdrs.length; i++) { 
                result.append(decode(ComUtils.getStringInternals(hdrs[i],
                        codePage==null?mDefaultCodePage:codePage), codePage));
            }
        }
        catch(Exception exc) {
            exc.printStackTrace();
            // On any failure the header is returned as it is, undecoded.
            result = new StringBuffer(getAsciiPartHeader(part, header));
        }
        
        return result.toString();
    }
    
    /**
     * Ascii part header
     */
    public String getAsciiPartHeader(Part part, String header) throws Exception {
        // A missing header gives ""; several values are joined with no separator.
        String[] hdrs = part.getHeader(header);
        if (hdrs == null) return "";
        StringBuffer result = new StringBuffer();
        
        for(int i=0; i < hdrs.length; i++) { 
            result.append(hdrs[i]);
        }
        return result.toString();
    }
    
    
}
