package oracle.opatchauto.core.binary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import oracle.opatch.opatchsdk.ResultObject.RETURN_CODE;

import org.junit.jupiter.api.Test;

class PatchResultTest {
    @Test
    void returnCodesMapToResults() {
        assertEquals(PatchResult.SUCCESSFUL, new PatchResult(RETURN_CODE.OK, "m", "l").getResult());
        assertEquals(PatchResult.SKIPPED, new PatchResult(RETURN_CODE.NOOP, "m", "l").getResult());
        assertEquals(PatchResult.FAILED, new PatchResult(RETURN_CODE.ERROR, "m", "l").getResult());
        assertEquals("", new PatchResult(null, "m", "l").getResult());
    }

    @Test
    void shortFormShowsLogAndReasonByResult() {
        PatchResult ok = new PatchResult("/p/1", "1");
        ok.setResultAsSuc();
        ok.setLogLocn("/log");
        assertEquals("Patch: /p/1\nLog: /log\n", ok.toStringShort());

        PatchResult skipped = new PatchResult("", "2");
        skipped.setResultAsSkip();
        skipped.setReason("not needed");
        assertEquals("Patch ID: 2\nReason: not needed\n", skipped.toStringShort());
    }

    @Test
    void equalityUsesIdAndLocationOnly() {
        PatchResult a = new PatchResult("/p/1", "1");
        a.setResultAsSuc();
        PatchResult b = new PatchResult("/p/1", "1");
        b.setResultAsFail();
        b.setReason("x");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new PatchResult("/p/2", "1"));
    }
}
