/*
 * Serializable holder of the raw query strings and paging numbers a client sends; parsing happens
 * elsewhere, and nulls leave defaults in force.
 */
package cn.soldetro.sth.infrastructure.biz.query;

import java.io.Serializable;

import lombok.Data;

/**
 * <pre>
 * The {@link QueryCondition} of a query: the selected fields (comma separated, nested as customer.name),
 * the filter JSON (field name to {@link QueryFilter}), the comma separated sort fields and their orders,
 * and the pagination offset and limit.
 * </pre>
 */
@Data
public class QueryCondition implements Serializable {

    private String fields;
    private String filter;
    private String sort;
    private String order;
    private Integer offset;
    private Integer limit;
}
