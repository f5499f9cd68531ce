/*
 * Builds and runs Querydsl JPA queries over one root entity and returns rows as Tuples, either all
 * at once or one page at a time. Callers set select fields, filter, ordering and grouping through
 * chained apply methods, which only store state; nothing is built until query or pagination runs.
 * buildJPAQuery adds the from, where and group-by clauses. doQuery then left-joins other entities
 * referenced by the selected fields and runs the select. Settings stay on the instance between
 * calls.
 */
package cn.soldetro.sth.infrastructure.util.query;

import com.mysema.query.JoinExpression;
import com.mysema.query.JoinType;
import com.mysema.query.Tuple;
import com.mysema.query.jpa.impl.JPAQuery;
import com.mysema.query.jpa.impl.JPAQueryFactory;
import com.mysema.query.types.EntityPath;
import com.mysema.query.types.Expression;
import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Path;
import com.mysema.query.types.Predicate;
import com.mysema.query.types.QTuple;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.querydsl.QPageRequest;

public class QueryDslExecutor {

	private JPAQueryFactory jpaQueryFactory;
	private EntityPath<?> entityPath;
	/**
	 * When null, getFields selects the whole root entity.
	 */
	private QTuple queryFields;
	private Predicate where;
	private OrderSpecifier<?>[] orders;
	private Expression<?>[] groupBys;

	public QueryDslExecutor(EntityPath<?> entityPath,
			JPAQueryFactory jpaQueryFactory) {
		this.entityPath = entityPath;
		this.jpaQueryFactory = jpaQueryFactory;
	}

	public QueryDslExecutor applyQueryFields(QTuple queryFields) {
		this.queryFields = queryFields;
		return this;
	}

	public QueryDslExecutor applyWhere(Predicate where) {
		this.where = where;
		return this;
	}

	public QueryDslExecutor applyOrders(OrderSpecifier<?>... orders) {
		this.orders = orders;
		return this;
	}

	/**
	 * A null list leaves any earlier orders in place, whereas the varargs form stores whatever it
	 * is given.
	 */
	public QueryDslExecutor applyOrders(List<OrderSpecifier<?>> orders) {
		if (orders != null) {
			this.orders = orders.toArray(new OrderSpecifier[orders.size()]);
		}
		return this;
	}

	public QueryDslExecutor applyGroupBy(Expression<?>... groupBys) {
		this.groupBys = groupBys;
		return this;
	}

	public QueryDslExecutor applyGroupBy(List<Expression<?>> groupBys) {
		if (groupBys != null) {
			this.groupBys = groupBys.toArray(new Expression[groupBys.size()]);
		}
		return this;
	}

	/**
	 * Ordering is applied only here; in pagination it travels through the page request instead.
	 */
	public List<Tuple> query() throws IllegalAccessException {
		JPAQuery query = buildJPAQuery();
		if (orders != null) {
			query = QueryDslUtils.applyOrders(query, orders);
		}
		return doQuery(query);
	}

	public Page<Tuple> pagination(Integer offset, Integer limit)
			throws NoSuchMethodException, InstantiationException, IllegalAccessException,
			InvocationTargetException {
		JPAQuery query = buildJPAQuery();
		long total = 0;
		// With grouping, total is the number of groups: a separate fresh query lists the group-by
		// tuples and the list size is taken, so the main query is left untouched for paging.
		if (groupBys != null) {
			JPAQuery countQuery = buildJPAQuery();
			total = countQuery.list(new QTuple(groupBys)).size();
		} else {
			total = query.count();
		}
		QPageRequest pageRequest;
		// Without explicit orders the page is sorted on the root entity's DEFAULT_FIELD, with
		// false as getOrder's flag.
		if (orders != null) {
			pageRequest = QueryDslUtils.getPageRequest(offset, limit, orders);
		} else {
			pageRequest = QueryDslUtils.getPageRequest(offset, limit,
					QueryDslUtils.getOrder(entityPath, QueryDslUtils.DEFAULT_FIELD, false));
		}
		query = QueryDslUtils.applyPagination(query, pageRequest);
		List<Tuple> content = Collections.emptyList();
		// The row query runs only when rows exist past the page offset, e.g. total 20 and offset
		// 20 give an empty page that still reports 20.
		if (total > pageRequest.getOffset()) {
			content = doQuery(query);
		}
		return new PageImpl<Tuple>(content, pageRequest, total);
	}

	/**
	 * Each call returns a new query, so the count and data queries share no state.
	 */
	private JPAQuery buildJPAQuery() {
		JPAQuery query = jpaQueryFactory.from(entityPath);
		if (where != null) {
			query.where(where);
		}
		if (groupBys != null) {
			query.groupBy(groupBys);
		}
		return query;
	}

	private QTuple getFields() {
		QTuple fields;
		if (queryFields != null) {
			fields = queryFields;
		} else {
			fields = new QTuple(entityPath);
		}
		return fields;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private List<Tuple> doQuery(JPAQuery query) throws IllegalAccessException {
		QTuple fields = getFields();

		// 获取主表
		EntityPath<?> fromEntityPath = null;
		List<String> joinedEntityPaths = new ArrayList<String>();
		for (JoinExpression join : query.getMetadata().getJoins()) {
			if (join.getType() == JoinType.DEFAULT) {
				fromEntityPath = (EntityPath<?>) join.getTarget();
				break;
			}
		}

		// 对查询字段中引用的其他实体做 left join
		for (Expression<?> exp : fields.getArgs()) {
			Path joinPath = null;
			// An entity expression is joined itself; a plain property path is joined through its
			// root entity.
			if (EntityPath.class.isAssignableFrom(exp.getClass())) {
				joinPath = (EntityPath<?>) exp;
			} else if (Path.class.isAssignableFrom(exp.getClass())) {
				joinPath = ((Path<?>) exp).getRoot();
			}
			if (joinPath != null
					&& !joinPath.toString().equals(fromEntityPath.toString())
					&& !joinedEntityPaths.contains(joinPath.toString())) {
				// The path text is turned into a property name on the root by normalising
				// separators to dots and dropping the first segment, e.g. root.customer becomes
				// customer.
				String joinPathName = joinPath.toString().replaceAll(QueryDslUtils.FIELD_NAME_SPLIT,
						".");
				int index = joinPathName.indexOf(".");
				if (index != -1) {
					joinPathName = joinPathName.substring(index + 1);
				}
				Path<?> joinPathField = QueryDslUtils.getColumnFieldPath(fromEntityPath, joinPathName, false);
				// A join is added only when the root has an entity-typed property of the same
				// type; otherwise the field is selected without a join.
				if (joinPathField != null
						&& EntityPath.class.isAssignableFrom(joinPathField.getClass())
						&& joinPathField.getType().equals(joinPath.getType())) {
						query.leftJoin((EntityPath) joinPathField, joinPath);
						joinedEntityPaths.add(joinPath.toString());
				}
			}
		}
		return query.list(fields);
	}
}
