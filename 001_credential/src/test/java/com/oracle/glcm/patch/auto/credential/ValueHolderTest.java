/*
 * Checks that ValueHolder gives back a non-ASCII secret unchanged, twice in a row, from a cloned
 * input.
 */
package com.oracle.glcm.patch.auto.credential;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class ValueHolderTest {
    @Test
    void givesBackTheSecretWithNonAsciiCharacters() throws Exception {
        char[] secret = "pässwörd-€-密码".toCharArray();
        ValueHolder holder = new ValueHolder(secret.clone());
        assertArrayEquals(secret, holder.getValue());
        // A second read shows the value is still intact after the first.
        assertArrayEquals(secret, holder.getValue());
    }
}
