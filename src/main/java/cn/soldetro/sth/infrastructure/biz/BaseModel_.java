/*
 * Static JPA metamodel for BaseModel, exposing its Long id attribute to type-safe criteria
 * queries.
 */
package cn.soldetro.sth.infrastructure.biz;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(BaseModel.class)
public abstract class BaseModel_ {

    public static volatile SingularAttribute<BaseModel, Long> id;
}
