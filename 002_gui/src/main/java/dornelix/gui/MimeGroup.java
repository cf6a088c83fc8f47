/*
 * Plain mutable record of one mime group with public fields.
 */
package dornelix.gui;

public class MimeGroup 
{
    public String   id;
    public String   name;
    public String   status;
}
