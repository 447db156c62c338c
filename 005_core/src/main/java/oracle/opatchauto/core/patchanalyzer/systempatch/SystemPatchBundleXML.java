package oracle.opatchauto.core.patchanalyzer.systempatch;

/**
 * The model of a system patch's bundle.xml, as read by PatchAnalyzer.analyzePatch.
 */
public class SystemPatchBundleXML
{
}
