/*
 * Builds the Spring context that the example and the persistence tests share. It holds an embedded
 * H2 database that a script fills with the order number sequence, a Hibernate entity manager
 * factory over this package, a JPA transaction manager, a QueryDSL query factory and the order
 * service. The data source feeds the entity manager factory, and that factory feeds both the
 * transaction manager and the query factory. So a subclass that replaces dataSource or extends
 * entityManagerFactory changes everything built on them. Repositories in the package of
 * OrderRepository are built on the library's repository base class.
 */
package cn.soldetro.sth.infrastructure.example;

import cn.soldetro.sth.infrastructure.biz.config.EnableBasicBiz;
import cn.soldetro.sth.infrastructure.persist.jpa.springdatajpa.SthJpaRepositoryImpl;

import com.mysema.query.jpa.impl.JPAQueryFactory;

import java.util.Properties;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

/**
 * What an application configures to use the query service and the sequence numbers.
 */
@Configuration
@EnableBasicBiz
@EnableJpaRepositories(basePackageClasses = OrderRepository.class, repositoryBaseClass = SthJpaRepositoryImpl.class)
public class ExampleConfig {

    /** An embedded H2 database with the order number sequence. */
    @Bean
    public DataSource dataSource() {
        // generateUniqueName gives each context its own in-memory database, so contexts built in
        // one JVM never share rows or sequence values.
        return new EmbeddedDatabaseBuilder().setType(EmbeddedDatabaseType.H2).generateUniqueName(true)
                .addScript("classpath:example/h2-sequences.sql").build();
    }

    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
        LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
        factory.setDataSource(dataSource);
        // Only entities in this package are mapped, which is why Customer and Order sit beside
        // this class.
        factory.setPackagesToScan(ExampleConfig.class.getPackage().getName());
        factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
        Properties properties = new Properties();
        // Drops and recreates the entity tables at every startup, so each context starts with
        // empty tables; the sequence comes from the script because it is not an entity.
        properties.setProperty("hibernate.hbm2ddl.auto", "create");
        // Hibernate creates this interceptor from its class name. As SthHibernateInterceptorTest
        // shows, it wraps each prepared statement in comments.
        properties.setProperty("hibernate.ejb.interceptor",
                "cn.soldetro.sth.infrastructure.persist.jpa.hiberbate.interceptor.SthHibernateInterceptor");
        factory.setJpaProperties(properties);
        return factory;
    }

    @Bean
    public JpaTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
        return new JpaTransactionManager(entityManagerFactory);
    }

    @Bean
    public JPAQueryFactory jpaQueryFactory(EntityManagerFactory entityManagerFactory) {
        // The shared EntityManager binds to the EntityManager of the current transaction on each
        // call, so the supplier can hand the same instance to every query.
        final EntityManager entityManager = SharedEntityManagerCreator.createSharedEntityManager(entityManagerFactory);
        return new JPAQueryFactory(() -> entityManager);
    }

    @Bean
    public OrderService orderService() {
        // Declared as a bean so that the @Autowired repository field in the service is injected.
        return new OrderService();
    }
}
