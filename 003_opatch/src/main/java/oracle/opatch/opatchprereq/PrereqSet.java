package oracle.opatch.opatchprereq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.opatch.OneOffEntry;

/**
 * Ordered set of one-off entries used by the prerequisite and conflict steps. Entries are
 * compared with OneOffEntry.equals; adding an entry already contained does nothing.
 */
public class PrereqSet {

    private List<OneOffEntry> elements = new ArrayList<OneOffEntry>();

    public PrereqSet() {
    }

    /**
     * A null array gives an empty set.
     */
    public PrereqSet(OneOffEntry[] entries) {
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                add(entries[i]);
            }
        }
    }

    public void add(OneOffEntry entry) {
        if (entry != null && !contains(entry)) {
            elements.add(entry);
        }
    }

    public boolean contains(OneOffEntry entry) {
        if (entry == null) {
            return false;
        }
        return elements.contains(entry);
    }

    public OneOffEntry getElement(int index) {
        return elements.get(index);
    }

    public OneOffEntry[] getAllElements() {
        return elements.toArray(new OneOffEntry[elements.size()]);
    }

    public int size() {
        return elements.size();
    }

    /**
     * Puts the entries in their natural order: latest applied first, the order they are rolled
     * back in.
     */
    public void sort() {
        Collections.sort(elements);
    }
}
