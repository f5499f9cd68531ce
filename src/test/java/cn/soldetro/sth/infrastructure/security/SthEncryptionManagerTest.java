/*
 * Checks the reversible and one-way encryption of SthEncryptionManager. It covers round trips with
 * and without salt, stable hashes, repair of a "+" that became a space, refusal of a wrong key,
 * and a bean set up through the enabling annotation and configuration properties. Most tests share
 * one manager built directly from a fixed key.
 */
package cn.soldetro.sth.infrastructure.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.soldetro.sth.infrastructure.config.ConfigurationPropertiesApplicationContextInitializer;
import cn.soldetro.sth.infrastructure.config.ConfigurationTest;
import cn.soldetro.sth.infrastructure.config.security.EnbaleSthSecurityEncryption;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;

public class SthEncryptionManagerTest {

    /**
     * The sample mixes CJK characters, punctuation and an accented letter, so the round trips
     * cover multi-byte text.
     */
    private static final String TEXT = "订单 PO-1 & ü";

    @Configuration
    @EnbaleSthSecurityEncryption
    static class Encryption {
    }

    private final SthEncryptionManager manager = new SthEncryptionManager("test-key");

    @Test
    public void theEnabledBeanUsesTheConfiguredKey() {
        // The context takes its properties through the initializer under the "springtest" name,
        // and the annotation on Encryption adds the manager bean.
        try (AnnotationConfigApplicationContext context = ConfigurationTest.context(
                new ConfigurationPropertiesApplicationContextInitializer(), "springtest", Encryption.class)) {
            String encrypted = context.getBean(SthEncryptionManager.class).encrypt(TEXT);

            assertEquals(TEXT, context.getBean(SthEncryptionManager.class).decrypt(encrypted));
            // A manager built directly with the key the configuration supplies can read the bean's
            // output, so the bean uses that configured key.
            assertEquals(TEXT, new SthEncryptionManager("springtest-key").decrypt(encrypted));
        }
    }

    @Test
    public void saltedEncryptionDiffersEachTimeUnsaltedDoesNot() {
        String first = manager.encrypt(TEXT);
        String second = manager.encrypt(TEXT);
        // Each salted call gives different cipher text, yet decrypt gets the text back from the
        // key alone, so the salt must be recoverable from the cipher text.
        assertNotEquals(first, second);
        assertEquals(TEXT, manager.decrypt(second));

        String unsalted = manager.encryptWithoutSalt(TEXT, "test-key");
        // Without salt, the same text and key always give the same cipher text.
        assertEquals(unsalted, manager.encryptWithoutSalt(TEXT, "test-key"));
        assertEquals(TEXT, manager.decryptWithoutSalt(unsalted, "test-key"));
    }

    @Test
    public void irreversibleEncryptionIsAStableHash() {
        assertEquals(manager.irreversibleEncrypt(TEXT), manager.irreversibleEncrypt(TEXT));
        // The hex form is 64 characters long and stays stable; the Base64 form is stable too but
        // is a different string.
        assertEquals(64, manager.irreversibleEncrypt(TEXT).length());
        assertEquals(manager.irreversibleEncryptBase64(TEXT), manager.irreversibleEncryptBase64(TEXT));
        assertNotEquals(manager.irreversibleEncrypt(TEXT), manager.irreversibleEncryptBase64(TEXT));
    }

    @Test
    public void aPlusTurnedIntoASpaceInTransitIsRepaired() {
        // Tries TEXT+0, TEXT+1 and so on until the cipher text contains "+". It then swaps every
        // "+" for a space, as form decoding of a URL would, and expects decryption to still work.
        // The test fails if i reaches 100 without finding one.
        for (int i = 0; ; i++) {
            String encrypted = manager.encryptWithoutSalt(TEXT + i, "test-key");
            if (encrypted.contains("+")) {
                assertEquals(TEXT + i, manager.decryptWithoutSalt(encrypted.replace('+', ' '), "test-key"));
                return;
            }
            assertTrue("no cipher text with '+' found", i < 100);
        }
    }

    @Test(expected = SecurityException.class)
    public void aWrongKeyFails() {
        // Decrypting with another key throws SecurityException instead of returning wrong text.
        manager.decryptWithoutSalt(manager.encryptWithoutSalt(TEXT, "test-key"), "other-key");
    }
}
