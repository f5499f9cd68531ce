/*
 * Runs the sequence and persist features against a running MariaDB server, using ExampleConfig
 * with the data source and the Hibernate dialect replaced. Before each test, createSequenceTables
 * rebuilds order_sequences with one row, id 100 and counter 7, so every test starts from known
 * values. nextSequence increments and returns the id column by default, or the named column when
 * one is given. OrderService builds its padded order numbers on the same table.
 */
package cn.soldetro.sth.infrastructure.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import cn.soldetro.sth.infrastructure.example.Customer;
import cn.soldetro.sth.infrastructure.example.CustomerRepository;
import cn.soldetro.sth.infrastructure.example.ExampleConfig;
import cn.soldetro.sth.infrastructure.example.OrderRepository;
import cn.soldetro.sth.infrastructure.example.OrderService;

import javax.sql.DataSource;

import org.hibernate.dialect.MySQL5InnoDBDialect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.dao.InvalidDataAccessApiUsageException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Sequence tables on the local MariaDB server; the URL comes from -Dsth.test.mariadb.url or
 * STH_TEST_MARIADB_URL.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = MariaDbSequenceTest.MariaDb.class)
public class MariaDbSequenceTest {

    @Configuration
    static class MariaDb extends ExampleConfig {

        @Override
        @Bean
        public DataSource dataSource() {
            // The system property wins; the environment variable is only its default, and with
            // neither set a local default URL is used.
            String url = System.getProperty("sth.test.mariadb.url", System.getenv("STH_TEST_MARIADB_URL"));
            return new DriverManagerDataSource(url == null ? "jdbc:mariadb://127.0.0.1:3306/test" : url, "root", "");
        }

        @Override
        @Bean
        public LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
            // Reuses the parent's whole factory setup, including the interceptor and table
            // creation, and adds only the dialect.
            LocalContainerEntityManagerFactoryBean factory = super.entityManagerFactory(dataSource);
            // getJpaPropertyMap returns the map that setJpaProperties filled in the parent, so
            // this adds to those properties instead of replacing them.
            factory.getJpaPropertyMap().put("hibernate.dialect", MySQL5InnoDBDialect.class.getName());
            return factory;
        }
    }

    @Autowired
    private DataSource dataSource;

    @Autowired
    private OrderRepository orderRepository;

    @Autowired
    private OrderService orderService;

    @Autowired
    private CustomerRepository customerRepository;

    @Autowired
    private PlatformTransactionManager transactionManager;

    private JdbcTemplate jdbcTemplate;

    @Before
    public void createSequenceTables() {
        // A JdbcTemplate over the same data source, used to set up and inspect the sequence table
        // directly.
        jdbcTemplate = new JdbcTemplate(dataSource);
        // Dropping first lets the setup repeat on a server where the table survives earlier runs.
        jdbcTemplate.execute("drop table if exists order_sequences");
        // Plain DDL is needed because the sequence table is not an entity, so Hibernate never
        // creates it.
        jdbcTemplate.execute("create table order_sequences (id bigint not null, counter bigint not null)");
        jdbcTemplate.update("insert into order_sequences values (?, ?)", 100, 7);
    }

    @Test
    public void nextSequenceCountsUpInTheDefaultOrNamedColumn() {
        // Trace: id starts at 100, so two calls give 101 and 102. Naming the counter column takes
        // it from 7 to 8 and leaves id at 102, which the direct read confirms.
        assertEquals(101, orderRepository.nextSequence("order_sequences"));
        assertEquals(102, orderRepository.nextSequence("order_sequences"));
        assertEquals(8, orderRepository.nextSequence("order_sequences", "counter"));
        assertEquals(Long.valueOf(102), jdbcTemplate.queryForObject("select id from order_sequences", Long.class));

        // table "order_sequencescounter" is not table "order_sequences" with column "counter"
        jdbcTemplate.execute("drop table if exists order_sequencescounter");
        jdbcTemplate.execute("create table order_sequencescounter (id bigint not null)");
        jdbcTemplate.update("insert into order_sequencescounter values (?)", 500);
        // That table's own id column goes from 500 to 501, whatever the other table holds.
        assertEquals(501, orderRepository.nextSequence("order_sequencescounter"));
    }

    @Test
    public void getNextSequencePadsWithPrefixAndLength() {
        // Trace: a null prefix and length pad 101 to eight digits. Length 5 pads 102 to 00102
        // after PO. Length 0 falls back to eight digits, giving 00000103.
        assertEquals("00000101", orderService.nextOrderNo(null, null));
        assertEquals("PO00102", orderService.nextOrderNo("PO", 5));
        assertEquals("00000103", orderService.nextOrderNo(null, 0));
        // The next value, 123456789, has nine digits, more than length 4, and comes back whole,
        // not cut.
        jdbcTemplate.update("update order_sequences set id = ?", 123456788);
        assertEquals("PO123456789", orderService.nextOrderNo("PO", 4));
    }

    @Test
    public void illegalSequenceNameIsRejected() {
        try {
            // A name carrying a semicolon and a second statement has to be refused rather than
            // run.
            orderRepository.nextSequence("order_sequences; drop table orders");
            fail();
        } catch (InvalidDataAccessApiUsageException e) {
            // the repository proxy wraps the IllegalArgumentException
            assertEquals("Illegal sequenceName.", e.getCause().getMessage());
        }
    }

    @Test
    public void persistStoresTheEntity() {
        final Customer customer = new Customer();
        customer.setName("Carol");
        // The call runs inside a TransactionTemplate, and the test then reads the id from the
        // object it passed in. So persist fills in its argument; unlike save, it returns no
        // instance to use instead.
        new TransactionTemplate(transactionManager).execute(status -> customerRepository.persist(customer));

        assertNotNull(customer.getId());
        // findOne loads the row again by id to show that the name was stored.
        assertEquals("Carol", customerRepository.findOne(customer.getId()).getName());
    }
}
