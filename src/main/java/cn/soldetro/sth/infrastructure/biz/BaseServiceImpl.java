/*
 * Serves as the common base for entity services: at construction it reads the entity class from
 * the concrete subclass's type argument and maps it through QueryBiz.getEntityPathCls to a query
 * path class. The four query methods hand that path class and the caller's condition to the
 * injected QueryBiz, and return null when no path class was resolved. Because queryBiz is
 * field-injected, those methods work only on a container-managed instance after injection.
 * getNextSequence reads the next value of a per-entity sequence from the given repository and
 * renders it with an optional prefix and left padding.
 */
package cn.soldetro.sth.infrastructure.biz;

import cn.soldetro.sth.infrastructure.biz.query.PaginationMapData;
import cn.soldetro.sth.infrastructure.biz.query.PaginationObjectData;
import cn.soldetro.sth.infrastructure.biz.query.QueryBiz;
import cn.soldetro.sth.infrastructure.biz.query.QueryCondition;
import cn.soldetro.sth.infrastructure.persist.jpa.springdatajpa.SthJpaRepository;
import cn.soldetro.sth.infrastructure.util.SthNumberUtils;
import cn.soldetro.sth.infrastructure.util.SthStringUtils;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Basic implementation for standard biz logic
 * 
 */
public abstract class BaseServiceImpl<T extends BaseModel> implements BaseService, Serializable {

    /** Minimum # of number characters in auto generated sequence */
    private static final int SEQUENCE_PART_MIN_LENGTH = 8;

    /**
     * Appended to the lowercased simple entity name to form the sequence name, e.g. entity Order
     * gives order_sequences.
     */
    private static final String SEQUENCES_TABLE_SUFFIX = "_sequences";

    @Autowired
    private QueryBiz queryBiz;
    private Class entityPathClass;
    private Class entityClass;

    /**
     * Resolution runs here because getClass() already reports the concrete subclass; a missing
     * path class turns into IllegalArgumentException, so the service fails on creation.
     */
    public BaseServiceImpl() {
        try {
            initEntityPathClass();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Entity Model for the Service cannot be found");
        }
    }

    /**
     * @see BaseService#pagination(cn.soldetro.sth.infrastructure.biz.query.QueryCondition)
     */
    @Override
    public PaginationMapData pagination(QueryCondition condition) throws Exception {
        if (entityPathClass != null) {
            return queryBiz.pagination(entityPathClass, condition);
        } else {
            return null;
        }
    }

    /**
     * @see BaseService#query(cn.soldetro.sth.infrastructure.biz.query.QueryCondition)
     */
    @Override
    public List<Map<String, Object>> query(QueryCondition condition) throws Exception {
        if (entityPathClass != null) {
            return queryBiz.query(entityPathClass, condition);
        } else {
            return null;
        }
    }

    /**
     * @see BaseService#paginationForObjects(cn.soldetro.sth.infrastructure.biz.query.QueryCondition)
     */
    @Override
    public PaginationObjectData paginationForObjects(QueryCondition condition) throws Exception {
        if (entityPathClass != null) {
            return queryBiz.paginationForObjects(entityPathClass, condition);
        } else {
            return null;
        }
    }

    /**
     * @see BaseService#queryForObjects(cn.soldetro.sth.infrastructure.biz.query.QueryCondition)
     */
    @Override
    public List<BaseDto> queryForObjects(QueryCondition condition) throws Exception {
        if (entityPathClass != null) {
            return queryBiz.queryForObjects(entityPathClass, condition);
        } else {
            return null;
        }
    }

    /** Resolves the entity class from the generic type argument of the concrete subclass. */
    private void initEntityPathClass() throws ClassNotFoundException {
        if (entityPathClass == null) {
            entityClass = null;
            // Only the direct superclass is inspected: a class that extends a concrete service
            // subclass sees a plain Class here, so both fields stay null.
            Type type = getClass().getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type[] p = ((ParameterizedType) type).getActualTypeArguments();
                // The first type argument must be a concrete class; a type variable or
                // parameterized type fails this cast.
                entityClass = (Class) p[0];
            }

            if (entityClass != null) {
                entityPathClass = QueryBiz.getEntityPathCls(entityClass);
            }
        }
    }

    protected Class getEntityPathClass() {
        return entityPathClass;
    }

    protected Class getEntityClass() {
        return entityClass;
    }

    protected String getNextSequence(SthJpaRepository repository) {
        return getNextSequence(repository, null, null);
    }

    protected String getNextSequence(SthJpaRepository repository, String prefix) {
        return getNextSequence(repository, prefix, null);
    }

    /** Builds the optional prefix followed by the next sequence number left-padded with zeros. */
    protected String getNextSequence(SthJpaRepository repository, String prefix, Integer seqLength) {
        // Needs the entity class resolved at construction; for entity Invoice it asks the
        // repository for invoice_sequences.
        String sequenceNo =
                String.valueOf(repository.nextSequence(getEntityClass().getSimpleName().toLowerCase() + SEQUENCES_TABLE_SUFFIX));

        int maxLen = SEQUENCE_PART_MIN_LENGTH;
        // Null, zero or negative lengths fall back to the minimum of 8.
        if (seqLength != null && seqLength > 0) {
            maxLen = seqLength;
        }

        // E.g. value 42 with length 8 gives fillLen 6 and, with prefix INV, INV00000042; values
        // longer than maxLen get no padding and are not truncated.
        int fillLen = maxLen - sequenceNo.length();
        StringBuilder sequenceBuilder = new StringBuilder();
        if (SthStringUtils.isNotEmpty(prefix)) {
            sequenceBuilder.append(prefix);
        }
        while (fillLen > 0) {
            sequenceBuilder.append(SthNumberUtils.INTEGER_ZERO);
            fillLen--;
        }
        sequenceBuilder.append(sequenceNo);

        return sequenceBuilder.toString();
    }
}
