/*
 * Describes one search folder entry: a type, a title that toString returns for display, and public
 * fields a caller fills with a search condition, search text and progress bar. getSearchCondition
 * turns the type into a condition string. SEARCH_NONE gives null, SEARCH_BASIC gives the
 * caller-supplied commonSearchCondition, SEARCH_BIG_SIZE gives a fixed MSG_SIZE comparison, and
 * any other type also gives null.
 */
package dornelix.gui;

import javax.swing.JProgressBar;

/**
 * Messages search folder representation
 */
public class SearchFolder {

    private int type = SEARCH_NONE;
    private String title = null;
    /** search condition */
    public String commonSearchCondition = null;
    /** text for search */
    public String contentSearchText = null;
    /** current search progress bar */
    public JProgressBar progressBar = null;

    public static final int SEARCH_NONE = 0;
    public static final int SEARCH_BASIC = 1;
    public static final int SEARCH_BIG_SIZE = 2;
    
    public SearchFolder(int type, String title) {
        this.type = type;
	this.title = title;
    }
    
    public String toString() {
	return title;
    }
    
    /**
     * Returns search conditions depending on type of folder
     */
    public String getSearchCondition() {
	String searchCondition = null;
	switch (type) {
            case SEARCH_NONE:
                return null;
            case SEARCH_BASIC:
                return commonSearchCondition;
            case SEARCH_BIG_SIZE:
                return "MSG_SIZE > 5242880";
	}
	return searchCondition;
    }
    
    public int getType() {
	return type;
    }
    
    public String getTitle() {
	return title;
    }

}
