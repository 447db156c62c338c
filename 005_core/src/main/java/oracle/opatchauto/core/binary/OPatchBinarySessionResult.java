package oracle.opatchauto.core.binary;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of a core utility operation: one PatchResult per patch handled, plus named query
 * values. writeExternal and readExternal use the same order: the result list, then the values.
 */
public class OPatchBinarySessionResult implements Externalizable
{
    private static final long serialVersionUID = 1L;

    private List<PatchResult> patchResults = new ArrayList<PatchResult>();
    private Map<String, String> values = new LinkedHashMap<String, String>();

    public OPatchBinarySessionResult()
    {
    }

    public void addPatchResult(PatchResult result)
    {
        patchResults.add(result);
    }

    public List<PatchResult> getPatchResults()
    {
        return patchResults;
    }

    public void setValue(String key, String value)
    {
        values.put(key, value);
    }

    /**
     * @return the value stored under key, or null
     */
    public String getValue(String key)
    {
        return values.get(key);
    }

    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeObject(new ArrayList<PatchResult>(patchResults));
        out.writeObject(new LinkedHashMap<String, String>(values));
    }

    @SuppressWarnings("unchecked")
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        patchResults = (List<PatchResult>) in.readObject();
        values = (Map<String, String>) in.readObject();
    }
}
