/*
 * Plain mutable record with public string fields and no behaviour.
 */
package dornelix.gui;

public class MimeType 
{
    public String   id;
    public String   mimeType;
    public String   program;
    public String   mgrpId;
}
