/*
 * Chooses a Spring incrementer for a named sequence by asking the database for its product name on
 * every call. Each getIncrementer call reads the metadata through the data source, normalises the
 * name, and returns a new MySQL table-based incrementer or H2 sequence incrementer. Any other
 * database, or a failed metadata read, ends in IllegalStateException.
 */
package cn.soldetro.sth.infrastructure.persist.incrementer;

import javax.sql.DataSource;

import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;
import org.springframework.jdbc.support.incrementer.DataFieldMaxValueIncrementer;
import org.springframework.jdbc.support.incrementer.H2SequenceMaxValueIncrementer;
import org.springframework.jdbc.support.incrementer.MySQLMaxValueIncrementer;

/**
 * Picks the incrementer by the database product: MySQL and MariaDB count in a one-row sequence
 * table, H2 uses a database sequence.
 */
public class DefaultCustomizedDataFieldMaxValueIncrementerFactory implements CustomizedDataFieldMaxValueIncrementerFactory {

    /**
     * Counter column used for MySQL and MariaDB when the caller passes null.
     */
    public static final String DEFAULT_COLUMN_NAME = "id";

    private DataSource dataSource;

    public DefaultCustomizedDataFieldMaxValueIncrementerFactory(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public DataFieldMaxValueIncrementer getIncrementer(String incrementerName, String columnName) {
        String databaseProductName = getDatabaseProductName();

        // The name was normalised by JdbcUtils.commonDatabaseName, and these comparisons are exact
        // and case-sensitive.
        if ("MySQL".equals(databaseProductName) || "MariaDB".equals(databaseProductName)) {
            return new MySQLMaxValueIncrementer(dataSource, incrementerName,
                    null == columnName ? DEFAULT_COLUMN_NAME : columnName);
        }
        // The H2 incrementer uses a real sequence and takes no column, so columnName is ignored
        // here.
        if ("H2".equals(databaseProductName)) {
            return new H2SequenceMaxValueIncrementer(dataSource, incrementerName);
        }

        throw new IllegalStateException("Unsupported database for sequences : " + databaseProductName);
    }

    private String getDatabaseProductName() {
        try {
            return JdbcUtils.commonDatabaseName(
                    (String) JdbcUtils.extractDatabaseMetaData(dataSource, "getDatabaseProductName"));
        } catch (MetaDataAccessException ex) {
            throw new IllegalStateException("Cannot read the database product name.", ex);
        }
    }
}
