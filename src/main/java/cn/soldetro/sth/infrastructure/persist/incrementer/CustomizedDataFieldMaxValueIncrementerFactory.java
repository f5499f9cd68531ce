package cn.soldetro.sth.infrastructure.persist.incrementer;

import org.springframework.jdbc.support.incrementer.DataFieldMaxValueIncrementer;

/**
 * Creates the sequence number incrementer of a sequence.
 */
public interface CustomizedDataFieldMaxValueIncrementerFactory {

    /**
     * @param incrementerName the sequence, or the table holding it
     * @param columnName      the counter column of a sequence table, null for the default
     */
    DataFieldMaxValueIncrementer getIncrementer(String incrementerName, String columnName);
}
