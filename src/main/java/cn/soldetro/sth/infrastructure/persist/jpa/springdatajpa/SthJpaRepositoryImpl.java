/*
 * Implements the repository on top of Querydsl support. It also hands out sequence numbers through
 * incrementers built from the same DataSource that backs the entity manager. Each repository
 * instance creates its own incrementer factory when it is constructed. It caches one incrementer
 * per table and column pair, and reuses that incrementer on later calls.
 */
package cn.soldetro.sth.infrastructure.persist.jpa.springdatajpa;

import cn.soldetro.sth.infrastructure.persist.incrementer.CustomizedDataFieldMaxValueIncrementerFactory;
import cn.soldetro.sth.infrastructure.persist.incrementer.DefaultCustomizedDataFieldMaxValueIncrementerFactory;
import cn.soldetro.sth.infrastructure.util.SthStringUtils;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.sql.DataSource;

import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.QueryDslJpaRepository;
import org.springframework.data.querydsl.EntityPathResolver;
import org.springframework.jdbc.support.incrementer.DataFieldMaxValueIncrementer;
import org.springframework.orm.jpa.EntityManagerFactoryInfo;

public class SthJpaRepositoryImpl<T, ID extends Serializable> extends QueryDslJpaRepository<T, ID> implements SthJpaRepository<T, ID> {

    public static final String DEFAULT_SEQUENCE_TABLE_NAME_SUFFIX = "_sequences";

    private EntityManager entityManager;

    private CustomizedDataFieldMaxValueIncrementerFactory incrementerFactory;

    /**
     * Concurrent map because one repository instance is shared between request threads.
     */
    private Map<String, DataFieldMaxValueIncrementer> incrementerMap = new ConcurrentHashMap<>();

    public SthJpaRepositoryImpl(JpaEntityInformation<T, ID> entityInformation, EntityManager entityManager, EntityPathResolver resolver) {
        super(entityInformation, entityManager, resolver);
        this.entityManager = entityManager;
        // Built in both constructors after super, since the factory needs the entity manager's
        // DataSource.
        this.incrementerFactory = getIncrementerFactory();
    }

    public SthJpaRepositoryImpl(JpaEntityInformation<T, ID> entityInformation, EntityManager entityManager) {
        super(entityInformation, entityManager);
        this.entityManager = entityManager;
        this.incrementerFactory = getIncrementerFactory();
    }

    @Override
    public long nextSequence(String sequenceTableName) {
        // A null column lets the factory choose its default column; the cache key is the bare
        // table name.
        return nextSequence(sequenceTableName, null);
    }

    @Override
    public long nextSequence(String sequenceTableName, String sequenceColumnName) {
        // 表名只允许小写字母、数字及下划线，防止拼接进 SQL 时被注入
        Preconditions.checkArgument(SthStringUtils.nullSafeMatches(sequenceTableName, "^[a-z0-9_]+"),
                "Illegal sequenceName.");

        // Each call takes the next value from the cached incrementer for this pair, so repeated
        // calls continue one sequence.
        return getIncrementer(sequenceTableName, sequenceColumnName).nextLongValue();
    }

    @Override
    public <S extends T> S persist(S entity) {
        // Unlike save, this calls persist directly and returns the same instance it was given, now
        // managed by the entity manager.
        entityManager.persist(entity);

        return entity;
    }

    private CustomizedDataFieldMaxValueIncrementerFactory getIncrementerFactory() {
        DataSource dataSource = getDataSourceFromHibernateEntityManager();

        return new DefaultCustomizedDataFieldMaxValueIncrementerFactory(dataSource);
    }

    private DataFieldMaxValueIncrementer getIncrementer(String sequenceTableName, String sequenceColumnName) {
        // For table "order_seq" and column "id", the key is "order_seq:id"; with a null column it
        // is "order_seq", so the two forms never share an incrementer.
        String key = sequenceTableName + (null == sequenceColumnName ? "" : ":" + sequenceColumnName);

        DataFieldMaxValueIncrementer incrementer = incrementerMap.get(key);

        // On a miss, a new incrementer is built and stored; later calls with the same key reuse
        // the stored one.
        if (null == incrementer) {
            incrementer = incrementerFactory.getIncrementer(sequenceTableName, sequenceColumnName);

            incrementerMap.put(key, incrementer);
        }

        return incrementer;
    }

    private DataSource getDataSourceFromHibernateEntityManager() {
        //noinspection CastCanBeRemovedNarrowingVariableType
        EntityManagerFactoryInfo info = (EntityManagerFactoryInfo) entityManager.getEntityManagerFactory();

        return info.getDataSource();
    }

}
