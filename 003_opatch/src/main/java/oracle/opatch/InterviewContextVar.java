package oracle.opatch;

/**
 * One value OPatch asks for (e.g. an admin user or key file): its name, description, how it may
 * be obtained (environment, prompt), whether it is required and shown while typed, and the value.
 */
public class InterviewContextVar {

    private final String contextVarName;
    private final String contextVarDesc;
    private char[] contextVarValue = new char[0];
    private final boolean visible;
    private final boolean env;
    private final boolean prompt;
    private final boolean required;

    public InterviewContextVar(String name, String desc, boolean visible, boolean env,
                               boolean prompt, boolean required) {
        this.contextVarName = name;
        this.contextVarDesc = desc;
        this.visible = visible;
        this.env = env;
        this.prompt = prompt;
        this.required = required;
    }

    public String getContextVarName() {
        return contextVarName;
    }

    public String getContextVarDesc() {
        return contextVarDesc;
    }

    /** The value; empty, never null. */
    public char[] getContextVarValue() {
        return contextVarValue;
    }

    public void setContextVarValue(char[] value) {
        contextVarValue = (value == null) ? new char[0] : value;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isEnv() {
        return env;
    }

    public boolean isPrompt() {
        return prompt;
    }

    public boolean isRequired() {
        return required;
    }
}
