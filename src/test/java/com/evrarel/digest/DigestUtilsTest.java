/*
 * Tests DigestUtils: output is lower-case hex with two digits per byte, and null input or an
 * unknown algorithm name gives null rather than an exception.
 */
package com.evrarel.digest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DigestUtilsTest {

    @Test
    public void md5AndDigestGiveLowerCaseHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtils.md5("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", DigestUtils.digest("abc", "SHA-1"));
        // Bytes 0 and -1 give 00 and ff, showing zero padding and unsigned handling of negative
        // bytes.
        assertEquals("00ff", DigestUtils.toHex(new byte[]{0, -1}));
    }

    @Test
    public void nullInputOrUnknownAlgorithmGivesNull() {
        assertNull(DigestUtils.md5(null));
        assertNull(DigestUtils.digest("abc", "NO-SUCH"));
    }
}
