/*
 * Declares the repository contract used across the application. It combines standard CRUD,
 * Querydsl predicate and Specification queries with table-backed sequence numbers and a plain JPA
 * persist.
 */
package cn.soldetro.sth.infrastructure.persist.jpa.springdatajpa;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.querydsl.QueryDslPredicateExecutor;

/**
 * ID must be Serializable, as the Spring Data base interfaces require.
 */
public interface SthJpaRepository<T, ID extends Serializable> extends JpaRepository<T, ID>, QueryDslPredicateExecutor<T>, JpaSpecificationExecutor<T> {

    /**
     * 使用默认的序列号创建器获取序列号，等同于 {@link #nextSequence(String, String)} 且不指定列名
     *
     * @param name 序列号存储表的表名
     * @return 返回序列号创建器返回的序列号数值
     */
    long nextSequence(String name);

    /**
     * 使用默认的序列号创建器获取序列号
     *
     * @param sequenceName 序列号存储表的表名，只允许小写字母、数字及下划线
     * @param columnName 序列号列名，可以为 null
     * @return 返回序列号创建器返回的序列号数值
     */
    long nextSequence(String sequenceName, String columnName);

    <S extends T> S persist(S entity);

}
