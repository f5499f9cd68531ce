/*
 * Names of the Spring profiles shared across the infrastructure, so code does not repeat string
 * literals.
 */
package cn.soldetro.sth.infrastructure.profile;

/**
 * 基础设施定义的常用的 Spring profile 选项
 */
public class SthProfiles {

    public static final String DEVELOP = "develop";

    public static final String SPRING_TEST = "springtest";

    public static final String PRODUCTION = "production";

    private SthProfiles() {
    }

}
