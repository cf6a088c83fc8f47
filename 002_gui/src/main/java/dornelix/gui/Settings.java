/*
 * Names one settings panel and records its type, one of the S_ constants. toString returns the
 * name, so an instance can be shown directly in a list or tree.
 */
package dornelix.gui;

public class Settings {

    public Settings(String name, int type) {
	this.name = name;
	this.type = type;
    }

    private String name = null;
    private int type = -1;
    // settings panel types:
    public static final int S_ROOT = 0;
    public static final int S_INCOMING = 1;
    public static final int S_STORAGE = 2;
    public static final int S_INTERNAT = 3;
    public static final int S_READ = 4;

    /**
     * Equals the number of S_ panel types, one more than the highest value, S_READ (4).
     */
    public static final int PANELS_COUNT = 5;

    public String getName() {
	return name;
    }

    public int getType() {
	return type;
    }

    public String toString() {
	return name;
    }

}
