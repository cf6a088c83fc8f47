/*
 * Column indexes for the mime group table that the icon renderer switches on.
 */
package dornelix.gui;

class MgrpTableColumns 
{
    static final int COL_ID             = 0;    
    static final int COL_NAME           = 1;    
    static final int COL_STATUS         = 2;    
}
