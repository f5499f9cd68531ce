/*
 * Checks how the sequence lookup behaves for each database type. On the embedded H2 database of
 * ExampleConfig, values come from a database sequence. For a database the incrementer factory does
 * not support, it refuses with an IllegalStateException. The second test needs no server, only a
 * JDK proxy that answers the metadata call.
 */
package cn.soldetro.sth.infrastructure.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.soldetro.sth.infrastructure.example.ExampleConfig;
import cn.soldetro.sth.infrastructure.example.OrderRepository;
import cn.soldetro.sth.infrastructure.persist.incrementer.DefaultCustomizedDataFieldMaxValueIncrementerFactory;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = ExampleConfig.class)
public class H2SequenceTest {

    @Autowired
    private OrderRepository orderRepository;

    @Test
    public void nextSequenceTakesTheH2Sequence() {
        // Only the step between two calls is asserted, because the first value depends on the
        // script and on earlier calls in the same cached context.
        long first = orderRepository.nextSequence("order_sequences");

        // On H2 the column argument does not change which value comes back; the next call still
        // gives first + 1.
        assertEquals(first + 1, orderRepository.nextSequence("order_sequences", "ignored_on_h2"));
    }

    @Test
    public void anUnsupportedDatabaseIsRefused() {
        // a DataSource whose connections report PostgreSQL
        DataSource postgres = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DataSource.class, Connection.class, DatabaseMetaData.class},
                (proxy, method, args) -> method.getName().equals("getDatabaseProductName") ? "PostgreSQL"
                        : method.getName().startsWith("get") ? proxy : null);
        try {
            new DefaultCustomizedDataFieldMaxValueIncrementerFactory(postgres).getIncrementer("order_sequences", null);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Unsupported database for sequences : PostgreSQL", e.getMessage());
        }
    }
}
