package oracle.opatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import oracle.opatch.wrappers.WrapperFactory;

/**
 * Escapes XML special characters one character at a time, using the entity table below.
 */
public class XMLConverter {
    private static String[] s_quot = {"&quot;","\"",};
    private static String[] s_amp = {"&amp;","&",};
    private static String[] s_lt = {"&lt;","<",};
    private static String[] s_gt = {"&gt;",">",};
    private static String[] s_apos = {"&apos;","\'",};
    private static String[] s_ldquo = {"&ldquo;","\u201C",}; // left quotation mark
    private static String[] s_rdquo = {"&rdquo;","\u201D",}; // right quotation mark

    /**
     * @xmlstring: reserved String collection in XML format
     * @beReplaced: String to be replaced by xmlstring
     */
    private static String[][] xmlSpecialStrings = {
        s_amp,
        s_quot,
        s_lt,
        s_gt,
        s_apos,
        s_ldquo,
        s_rdquo
    };

    /* File path separator - making it work on different OS */
    private static String fileSeparator = File.separator;

    /**
     * Keyed by the single character to replace. Every beReplaced value is exactly one character,
     * so charAt(0) covers it all.
     */
    private static HashMap<Character, String> specialStringsMap = new HashMap<>();

    /**
     * Maps each special character to its XML entity
     */
    static {
        for (int i = 0; i < xmlSpecialStrings.length; i++) {
            String beReplaced = xmlSpecialStrings[i][1];
            String replacement = xmlSpecialStrings[i][0];
            specialStringsMap.put(beReplaced.charAt(0), replacement);
        }
    }

    /**
     * Converting special XML characters to XML friendly format
     *
     * @param s The string may contains special XML characters: "&","<",">", ect..
     * @return String The string has replaced special characters
     */
    protected static String getXMLString(String s) {
        // Reserves 256 extra characters for entity growth. A 10-character input starts with
        // capacity 266, and the builder grows past that if needed.
        StringBuilder result = new StringBuilder(s.length() + 256);
        for (int i = 0; i < s.length(); i++) {
            // Each input character is looked up once, so the "&" inside an inserted entity is
            // never escaped again. A null s throws NullPointerException at s.length().
            Character c = s.charAt(i);
            String replacement = specialStringsMap.get(c);
            if (replacement != null) {
                result.append(replacement);
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    public static void main(String[] args) {
        String patchLoc = "U:\\OPatch\\Code\\Rewrite\\Patches";
        patchLoc += "\\1313986_test";

        final String makeFile = "U:\\tmp\\make.txt";
        BufferedReader fr = null;
        try {
            PatchObject patchObject = PatchObject.getInstance(patchLoc);

            String src = patchLoc + fileSeparator + "etc" + fileSeparator + "config" + fileSeparator + "actions.xml";
            Path srcFile = WrapperFactory.getNioServiceWrapper().getPath(src);
            fr = Files.newBufferedReader(srcFile, Charset.forName("UTF-8"));
            BufferedReader inputReader = new BufferedReader(fr);

            // Get the oneoff_begin and oneoff_end from the rawActionEntry of PatchObject
            String[] rawActionEntry = patchObject.getRawActionEntry();
            // Index 0 holds the oneoff begin entry and index 1 holds the end entry.
            String beginOneoff = rawActionEntry[0];
            String endOneoff = rawActionEntry[1];

            // Iterate over all the incomponents listed in this oneoff
            PatchComponent[] incComponents = patchObject.getIncludedPatchComponents();
            for (int i = 0; i < incComponents.length; i++) {
                PatchComponent incComponent = incComponents[i];
                PatchAction[] appliedActions = patchObject.getPatchActionsForComponent(incComponent);

                String[] rawCmpEntry  = incComponent.getRawActionEntry();
                String beginComp = "";
                String endComp = "";

                // A component lacking either its begin or its end entry is skipped, so none of its
                // actions are printed.
                if (rawCmpEntry != null && rawCmpEntry[0] != null && rawCmpEntry[1] != null) {
                    // has component_begin and component_end

                    /** Example:   <action name="component_begin" /> line */
                    beginComp = rawCmpEntry[0];

                    endComp = rawCmpEntry[1];
                    // Get the action element from incomponents

                    for (int j = 0; j < appliedActions.length; j++) {
                        PatchAction action = appliedActions[j];
                        String rawEntry = action.getRawActionEntry();
                        System.out.println(rawEntry);
                    }
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
