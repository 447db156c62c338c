package oracle.opatch.conflicttextualinterpreter;

import java.util.Collection;

/**
 * Builds conflict maps: among incoming patches, incoming patches against the Oracle home, or
 * among the home's patches.
 */
public interface IConflictMapBuilder {

    IConflictMap build(String mapFile);

    void generate(String mapFile, IConflictMap map);

    IConflictMap build(Collection<IPatch> pis);

    IConflictMap build(Collection<IPatch> pis, Collection<IPatch> pohs);

    IConflictMap buildOH(Collection<IPatch> pohs);
}
