/*
 * Converts secret char arrays to UTF-8 bytes and back, returning exact-length copies and zeroing
 * each intermediate buffer.
 */
package com.oracle.glcm.patch.auto;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Conversions between secret chars and bytes (UTF-8) that leave no String copy behind.
 */
public class OPatchAutoHelper {
    public static byte[] toBytes(char[] chars) {
        ByteBuffer buf = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        // The backing array may be longer than the encoded content, so only position to limit is
        // copied.
        byte[] bytes = Arrays.copyOfRange(buf.array(), buf.position(), buf.limit());
        Arrays.fill(buf.array(), (byte) 0);
        return bytes;
    }

    public static char[] toChars(byte[] bytes) {
        CharBuffer buf = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
        char[] chars = Arrays.copyOfRange(buf.array(), buf.position(), buf.limit());
        // Wipes the decoder's buffer; the caller's byte array is only read, not changed.
        Arrays.fill(buf.array(), '\0');
        return chars;
    }
}
