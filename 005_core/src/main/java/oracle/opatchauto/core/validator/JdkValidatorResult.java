package oracle.opatchauto.core.validator;

/**
 * Result of a JDK patch validation. Callers only create it for now.
 */
public class JdkValidatorResult
{
    public JdkValidatorResult()
    {
    }
}
