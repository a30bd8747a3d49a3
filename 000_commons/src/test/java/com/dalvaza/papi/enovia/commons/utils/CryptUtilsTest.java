/*
 * Round-trips a password with a non-ASCII character through CryptUtils.encrypt and decrypt, and
 * expects decrypting with a different key to throw rather than return text.
 */
package com.dalvaza.papi.enovia.commons.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CryptUtilsTest {

    @Test
    void decryptsWithTheSameKeyOnly() throws Exception {
        String crypted = CryptUtils.encrypt("s3cret pässword", "key-1");
        assertNotEquals("s3cret pässword", crypted);
        assertEquals("s3cret pässword", CryptUtils.decrypt(crypted, "key-1"));
        assertThrows(Exception.class, () -> CryptUtils.decrypt(crypted, "key-2"));
    }
}
