package dornelix.gui;

/**
 * Checked exception that carries only a message and/or cause.
 */
public class ChildRecordExist
        extends Exception
{
    /**
     * Fixed so serialized instances stay readable while this class is unchanged.
     */
    static final long serialVersionUID = 1675075694631123991L;

    /**
     * Creates a new instance of <code>ChildRecordExist</code> without detail message.
     */
    public ChildRecordExist()
    {
    }


    /**
     * Constructs an instance of <code>ChildRecordExist</code> with the specified detail message.
     * @param msg the detail message.
     */
    public ChildRecordExist(String msg)
    {
        super(msg);
    }


    public ChildRecordExist(Throwable cause)
    {
        super(cause);
    }


    public ChildRecordExist(String message, Throwable cause)
    {
        super(message, cause);
    }
}
