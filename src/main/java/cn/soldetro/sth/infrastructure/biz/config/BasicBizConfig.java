package cn.soldetro.sth.infrastructure.biz.config;

import cn.soldetro.sth.infrastructure.biz.BasicBiz;
import cn.soldetro.sth.infrastructure.util.query.QueryDslHelper;

import com.mysema.query.jpa.impl.JPAQueryFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * <pre>
 * {@link BasicBizConfig} is the configuration to set up the biz bean using annotations.
 * 
 * @see EnableBasicBiz
 * </pre>
 * 
 */
@Configuration
@ComponentScan(basePackageClasses = BasicBiz.class)
public class BasicBizConfig {

    /**
     * <pre>
     * spring bean producer for {@link QueryDslHelper}
     * 
     *</pre>
     * 
     * @see QueryDslHelper
     * @param jpaQueryFactory {@link JPAQueryFactory}
     * @return basic query dsl helper bean
     */
    @Bean
    public QueryDslHelper queryDslHelper(JPAQueryFactory jpaQueryFactory) {
        // JPAQueryFactory is taken from the application context, so a bean of that type must exist
        // for this helper to be created.
        return new QueryDslHelper(jpaQueryFactory);
    }
}
