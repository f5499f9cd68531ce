/*
 * Registers one SthEncryptionManager bean, built from the security.encryption.key property, so
 * other beans can inject the same shared manager.
 */
package cn.soldetro.sth.infrastructure.config.security;

import cn.soldetro.sth.infrastructure.security.SthEncryptionManager;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SthSecurityEncryptionConfig {


    @Bean
    public SthEncryptionManager sthEncryptionManager(@Value("${security.encryption.key}") String encryptionKey) {

        return new SthEncryptionManager(encryptionKey);
    }

}
