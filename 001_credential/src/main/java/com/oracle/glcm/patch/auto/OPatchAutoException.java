package com.oracle.glcm.patch.auto;

/**
 * Checked failure of an opatchauto credential operation, carrying its cause.
 */
public class OPatchAutoException extends Exception {
    public OPatchAutoException(Throwable cause) {
        super(cause);
    }
}
