package oracle.opatchauto.core.binary;

/**
 * Checked error of the opatchauto core operations.
 */
public class OPatchAutoException extends Exception
{
    private static final long serialVersionUID = 1L;

    public OPatchAutoException(String message)
    {
        super(message);
    }
}
