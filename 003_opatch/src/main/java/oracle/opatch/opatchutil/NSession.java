package oracle.opatch.opatchutil;

import java.util.HashSet;
import java.util.Set;

import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchExternalFactory;
import oracle.opatch.PrereqSession;
import oracle.opatch.Rac;

/**
 * Base of the util sessions that patch several patches at once (NApply, NRollback). Their
 * process methods are static and declared by each subclass, not here.
 */
public abstract class NSession {

    protected NSession() {
    }

    /**
     * With a -connectString, checks that its DB nodes belong to the home's cluster nodes and
     * throws RuntimeException if not. Without one, does nothing.
     */
    protected static void validateConnectStringNodes(String oracleHomePath) {
        String[] dbNodes = OPatchEnv.getDBNodes();
        if (dbNodes.length == 0) {
            return;
        }
        Rac.RacType type;
        try {
            type = OPatchExternalFactory.getRac(oracleHomePath)
                .getInstance(PrereqSession.getReadServices(oracleHomePath));
        } catch (Throwable t) {
            throw new RuntimeException("Cannot read the nodes of the Oracle home: "
                + t.getMessage(), t);
        }
        Set<String> nodes = new HashSet<String>();
        nodes.add(OPatchEnv.getLocalNode());
        if (type.getLocalNode() != null) {
            nodes.add(type.getLocalNode());
        }
        if (type.getRemoteNodes() != null) {
            for (String n : type.getRemoteNodes()) {
                nodes.add(n);
            }
        }
        for (String n : dbNodes) {
            if (!n.isEmpty() && !nodes.contains(n)) {
                throw new RuntimeException("The node \"" + n + "\" given with -connectString is"
                    + " not a node of the Oracle home \"" + oracleHomePath + "\".");
            }
        }
    }
}
