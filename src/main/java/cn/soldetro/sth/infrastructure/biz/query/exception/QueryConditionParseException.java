/*
 * Unchecked exception for query-condition parsing failures; both constructors keep the cause, and
 * the one-argument form adds a fixed message.
 */
package cn.soldetro.sth.infrastructure.biz.query.exception;

import java.io.Serializable;

/**
 * 查询参数转换异常
 */
public class QueryConditionParseException extends RuntimeException implements Serializable {

    public QueryConditionParseException(String msg, Throwable e) {
        super(msg, e);
    }

    public QueryConditionParseException(Throwable e) {
        super("Query condition parse exception", e);
    }

}
