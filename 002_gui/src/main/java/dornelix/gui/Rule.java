/*
 * Holds one mail filter rule (a header name, an operand index, a match value, an action index and
 * a parameter) and tests it against a MessageHeader. operand and action are indexes into the
 * localized operands and actions arrays; getRuleText uses these arrays to build a readable
 * sentence, and the rule form's combo boxes list them in the same order. checkRules tries a list
 * of rules in order and returns the first one that matches, or null.
 */
package dornelix.gui;

import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import dornelix.core.common.ComUtils;
import dornelix.core.mail.MessageHeader;

public class Rule {
    String id;
    String header;
    /**
     * Stays -1 until set. checkRule treats any value outside 0 to 4 as no match, but getRuleText
     * indexes operands with it and so needs a valid index.
     */
    int operand = -1;
    String value;
    int action = -1;
    String param;
    String acntId;
    /**
     * Header names that getHeader recognizes, compared ignoring case; the form's header combo also
     * offers them as choices.
     */
    public static final String[] headers = new String[]{"From", "To", "Cc", "Subject", "MessageID"};
    /**
     * Each ACTION_ value equals that action's position in the actions array, so rule.action can be
     * compared against these constants.
     */
    public static int ACTION_DELETE = 0;
    public static int ACTION_SKIP = 1;
    public static int ACTION_SAVE_TO_FOLDER = 2;
    public static int ACTION_SAVE_IN_CP = 3;
    public static int ACTION_FWD_ATT = 4;
    public static int ACTION_FWD_CTNT = 5;
    public static int ACTION_FWD_REPORT = 6;
    
    /**
     * The order must match the case numbers in checkRule: 0 contains, 1 not contains, 2 starts
     * with, 3 not starts with, 4 regexp.
     */
    public static final String[] operands = new String[]{
	Strings.getString("ruleOperContains"),
	Strings.getString("ruleOperNotContains"),
	Strings.getString("ruleOperStartsWith"),
	Strings.getString("ruleOperNotStartsWith"),
	Strings.getString("ruleOperRegexp")
    };
    
    public static final String[] actions = new String[]{
	Strings.getString("ruleActionDelete"),
	Strings.getString("ruleActionSkip"),
	Strings.getString("ruleActionSaveToFolder"),
	Strings.getString("ruleActionSaveInCp"),
	Strings.getString("ruleActionFwdAtt"),
	Strings.getString("ruleActionFwdCtnt"),
	Strings.getString("ruleActionFwdReport")
    };
    
    public static String getRuleText(Rule rule) {
	if (rule == null)
	    return null;
	// check param
	String param = ComUtils.nvl(rule.param);
	// A non-empty param gets a leading space so it reads as a separate word after the action text;
	// an empty one adds nothing.
	if (param.length() > 0)
	    param = " " + param;
	
	// For example, header Subject, operand 0, value foo, action 1 and an empty param give the
	// ruleTextIf text, then " (Subject) ", the contains text, " (foo), ", then ruleTextThen, a
	// space and the skip text.
	StringBuffer sb = new StringBuffer(Strings.getString("ruleTextIf"));
	// condition
	sb.append(" (").append(rule.header).append(") ").append(operands[rule.operand])
	    .append(" (").append(rule.value).append("), ");
	// action
	sb.append(Strings.getString("ruleTextThen")).append(" ").append(actions[rule.action])
	    .append(param);
	return sb.toString();
    }
    
    public String getRuleText() {
	return getRuleText(this);
    }
    
    public static String getHeader(String header, MessageHeader mh) {
	// The header name must not be null. An unknown name returns null, and checkRule then reports
	// no match for that rule.
	if (header.equalsIgnoreCase("From"))
	    return mh.From;
	else if (header.equalsIgnoreCase("To"))
	    return mh.To;
	else if (header.equalsIgnoreCase("Cc"))
	    return mh.Cc;
	else if (header.equalsIgnoreCase("Subject"))
	    return mh.Subject;
	else if (header.equalsIgnoreCase("MessageID"))
	    return mh.MessageID;
	else
	    return null;
    }
    
    /**
     * Process message header by rules. If header checked by rule
     * than returns instance of class Rule. Otherwise returns null.
     */
    public static Rule checkRules(Vector rules, MessageHeader mh) {
	// A null rule list or a null message header means no rule applies.
	if (rules == null || mh == null)
	    return null;
	Rule result = null;
	Enumeration en = rules.elements();
	while (en.hasMoreElements()) {
	    Rule rule = (Rule) en.nextElement();
	    result = checkRule(rule, mh);
	    // The first match wins, so the order of the list decides which rule's action applies when
	    // several rules match.
	    if (result != null)
		break;
	}
	return result;
	    
    }
    
    public static Rule checkRule(Rule rule, MessageHeader mh) {
	String header = getHeader(rule.header, mh);
	if (header == null) 
	    return null;
	// Tests 0 to 3 are case-sensitive substring and prefix checks. The regexp test uses
	// Pattern.matches, which must match the whole header: "foo" does not match "foo bar", but
	// ".*foo.*" does.
	switch (rule.operand) {
	    // contains
	    case 0: if (header.indexOf(rule.value) != -1) return rule; break;
	    // not contains
	    case 1: if (header.indexOf(rule.value) == -1) return rule; break;
	    // starts with
	    case 2: if (header.startsWith(rule.value)) return rule; break;
	    // not starts with
	    case 3: if (!header.startsWith(rule.value)) return rule; break;
	    // regexp; a value that is no valid pattern never matches
	    case 4:
		try {
		    if (Pattern.matches(rule.value, header)) return rule;
		} catch (PatternSyntaxException pse) {
		}
		break;
	    default: return null;
	}
	return null;
    }

}
