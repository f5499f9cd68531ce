package cn.soldetro.sth.infrastructure.biz;

import cn.soldetro.sth.infrastructure.biz.query.PaginationMapData;
import cn.soldetro.sth.infrastructure.biz.query.PaginationObjectData;
import cn.soldetro.sth.infrastructure.biz.query.QueryCondition;

import java.util.List;
import java.util.Map;

/**
 * Basic Service interface
 */
public interface BaseService {
    /**
     *<pre>
     * evaluate the {@link QueryCondition} and do the query with pagination in {@link Map} format.
     * 
     *</pre>
     * 
     * @param condition
     * @return the query results with pagination in {@link Map} format.
     * @throws Exception
     */
    public PaginationMapData pagination(QueryCondition condition) throws Exception;

    /**
     *<pre>
     * evaluate the {@link QueryCondition} and do the query in {@link Map} format.
     * 
     *</pre>
     * 
     * @param condition
     * @return the query results in {@link Map} format.
     * @throws Exception
     */
    public List<Map<String, Object>> query(QueryCondition condition) throws Exception;

    /**
     *<pre>
     * evaluate the {@link QueryCondition} and do the query with pagination in {@link BaseDto} format.
     * 
     *</pre>
     *       
     * @param condition
     * @return the query results with pagination in {@link BaseDto} format.
     * @throws Exception
     */
    public PaginationObjectData paginationForObjects(QueryCondition condition) throws Exception;

    /**
     *<pre>
     * evaluate the {@link QueryCondition} and do the query in {@link BaseDto} format.
     * 
     *</pre>
     * 
     * @param condition
     * @return the query results in {@link BaseDto} format.
     * @throws Exception
     */
    public List<BaseDto> queryForObjects(QueryCondition condition) throws Exception;
}
