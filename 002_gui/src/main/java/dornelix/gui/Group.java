/*
 * Plain data holder for an id, a name and free-text comments.
 */
package dornelix.gui;

public class Group {
    public String id;
    public String name;
    public String comments;
}
