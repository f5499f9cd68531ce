/*
 * Spring component that creates QueryDslExecutor instances sharing one JPAQueryFactory and turns
 * Tuple rows into nested maps keyed by property names. formatMapResult returns a lazy Guava
 * transform view, so TupleMapFunction builds each map when an element is read, not up front. The
 * function takes a root alias from the first selected expression and strips it from each field's
 * dotted path. It then writes each value into nested maps: basic values become leaves, and other
 * objects are converted with MapConverterUtils and merged.
 */
package cn.soldetro.sth.infrastructure.util.query;

import cn.soldetro.sth.infrastructure.util.MapConverterUtils;
import cn.soldetro.sth.infrastructure.util.SthCollectionUtils;
import cn.soldetro.sth.infrastructure.util.SthStringUtils;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.mysema.query.Tuple;
import com.mysema.query.jpa.impl.JPAQueryFactory;
import com.mysema.query.types.EntityPath;
import com.mysema.query.types.Expression;
import com.mysema.query.types.QTuple;

import java.beans.IntrospectionException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
public class QueryDslHelper {
	
	private JPAQueryFactory jpaQueryFactory;
	
	public QueryDslHelper(JPAQueryFactory jpaQueryFactory) {
		this.jpaQueryFactory = jpaQueryFactory;
	}
	
	/**
	 * 创建QueryDslExecutor
	 * 
	 * @param entityPath 查询主实体
	 */
	public QueryDslExecutor createQueryDslExecutor(EntityPath entityPath) {
		return new QueryDslExecutor(entityPath, jpaQueryFactory);
	}
	
	/**
	 * 格式化返回值
	 * 
	 * @param tuple 查询是的fields
	 */
	public List<Map<String, Object>> formatMapResult(List<Tuple> result,
			QTuple tuple) {
		// Empty input gives a new mutable list rather than a transformed view.
		if (SthCollectionUtils.isEmpty(result)) {
			return Lists.newArrayList();
		}
		return Lists.transform(result, new TupleMapFunction(tuple));
	}
	
	/**
	 * 格式化分页返回值
	 * 
	 * @param tuple 查询是的fields
	 */
	public List<Map<String, Object>> formatMapResult(Page<Tuple> result,
			QTuple tuple) {
		// getSize is the requested page size, not the row count, so a page with no rows still
		// yields an empty transformed view.
		if (result == null || result.getSize() == 0) {
			return Lists.newArrayList();
		}
		return Lists.transform(result.getContent(), new TupleMapFunction(tuple));
	}
	
	private static class TupleMapFunction implements
			Function<Tuple, Map<String, Object>>, Serializable {

		private final QTuple tuple;

		private TupleMapFunction(QTuple tuple) {
			this.tuple = Preconditions.checkNotNull(tuple);
		}

		@Override
		public Map<String, Object> apply(@Nullable Tuple input) {
			String root = null;
			// The root is the text before the first FIELD_NAME_SPLIT, else before the first dot,
			// else the whole expression, e.g. user.name gives user.
			if (tuple.getArgs().size() > 0) {
				Expression<?> firstExp = tuple.getArgs().get(0);
				int index = firstExp.toString().indexOf(QueryDslUtils.FIELD_NAME_SPLIT);
				if (index != -1) {
					root = firstExp.toString().substring(0, index);
				} else {
					index = firstExp.toString().indexOf(".");
					if (index != -1) {
						root = firstExp.toString().substring(0, index);
					} else {
						root = firstExp.toString();
					}
				}
			}
			Map<String, Object> data = new HashMap<String, Object>();
			for (Expression<?> exp : tuple.getArgs()) {
				// With root user, user.address.city becomes [address, city]; fields whose first
				// segment differs from the root keep it as their top key.
				String fieldName = exp.toString().replaceAll(QueryDslUtils.FIELD_NAME_SPLIT, ".");
				List<String> fieldNames = Lists.newArrayList(fieldName
						.split("\\."));
				if (SthStringUtils.isNotEmpty(root) && !fieldNames.isEmpty()
						&& fieldNames.get(0).equals(root)) {
					fieldNames.remove(0);
				}
				Object value = input.get(exp);
				// A field whose conversion fails is dropped, and the other fields stay in the map.
				try {
					doPopulateData(fieldNames, value, data);
				} catch (Exception e) {
					//Do nothing
				}
			}
			return data;
		}

		@SuppressWarnings("unchecked")
		private void doPopulateData(List<String> fieldNames, Object value,
				Map<String, Object> data) throws IllegalAccessException,
				IntrospectionException, InvocationTargetException {
			if (fieldNames.size() > 0) {
				// A last segment with a basic value is stored directly, e.g. [address, city] with
				// value Paris gives {address: {city: Paris}} after one recursive step.
				if (fieldNames.size() <= 1
						&& MapConverterUtils.isBasicDataType(value)) {
					data.put(fieldNames.remove(0), value);
				} else {
					Map<String, Object> childData;
					String fieldName = fieldNames.remove(0);
					if (!data.containsKey(fieldName)) {
						childData = new HashMap<String, Object>();
						data.put(fieldName, childData);
					} else {
						// A key already present is assumed to hold a map built by an earlier field
						// with the same prefix.
						childData = (Map<String, Object>) data.get(fieldName);
					}
					// On the last segment a non-basic value is converted to a map and merged under
					// that segment's key.
					if (fieldNames.size() == 0) {
						Map<String, Object> objMap = MapConverterUtils
								.objectToMap(value);
						doMergeObjMap(objMap, childData);
					} else {
						doPopulateData(fieldNames, value, childData);
					}
				}
			} else {
				// No segments remain when the expression is the root entity itself; its properties
				// are merged at the top level, and a basic value here is dropped.
				if (!MapConverterUtils.isBasicDataType(value)) {
					Map<String, Object> objMap = MapConverterUtils
							.objectToMap(value);
					doMergeObjMap(objMap, data);
				}
			}
		}

		@SuppressWarnings("unchecked")
		private void doMergeObjMap(Map<String, Object> objMap,
				Map<String, Object> ret) {
			for (Map.Entry<String, Object> iter : objMap.entrySet()) {
				// Basic values overwrite existing keys, while nested maps are merged recursively
				// so fields sharing a prefix end up in one sub-map.
				if (MapConverterUtils.isBasicDataType(iter.getValue())) {
					ret.put(iter.getKey(), iter.getValue());
					continue;
				}
				Map<String, Object> childMap;
				if (!ret.containsKey(iter.getKey())) {
					childMap = new HashMap<String, Object>();
					ret.put(iter.getKey(), childMap);
				} else {
					childMap = (Map<String, Object>) ret.get(iter.getKey());
				}
				doMergeObjMap((Map<String, Object>) iter.getValue(), childMap);
			}
		}
	}
}
