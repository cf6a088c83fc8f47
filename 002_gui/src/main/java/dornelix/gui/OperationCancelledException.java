/*
 * A checked exception with no message or cause; its type alone carries the signal.
 */
package dornelix.gui;

public class OperationCancelledException extends Exception
{
    static final long serialVersionUID = 467507179462372311L;

    public OperationCancelledException()
    {
    }
}
