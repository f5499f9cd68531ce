/*
 * Builds and runs QueryDSL queries for one entity from a QueryCondition that carries a field list,
 * a JSON filter, sort and order lists, and an offset and limit. Results come back as maps or as
 * DTOs, either as a plain list or as a page. Each of the four public query methods follows the
 * same path: it resolves the Q-class instance, builds a projection tuple, then applies the where
 * clause from getFilterExpression and the order from getOrders. It does this on an executor
 * created by the injected helper. The filter JSON becomes a map from field name to QueryFilter,
 * and string values are converted to each field's type by castCompareParam.
 */
package cn.soldetro.sth.infrastructure.biz.query;

import cn.soldetro.sth.infrastructure.biz.BaseDto;
import cn.soldetro.sth.infrastructure.biz.BaseModel;
import cn.soldetro.sth.infrastructure.biz.query.enums.QueryFilterComparator;
import cn.soldetro.sth.infrastructure.biz.query.exception.QueryConditionParseException;
import cn.soldetro.sth.infrastructure.util.SthCollectionUtils;
import cn.soldetro.sth.infrastructure.util.SthDateUtils;
import cn.soldetro.sth.infrastructure.util.SthObjectMapperUtils;
import cn.soldetro.sth.infrastructure.util.SthStringUtils;
import cn.soldetro.sth.infrastructure.util.query.QueryDslExecutor;
import cn.soldetro.sth.infrastructure.util.query.QueryDslHelper;
import cn.soldetro.sth.infrastructure.util.query.QueryDslUtils;

import com.fasterxml.jackson.databind.type.TypeFactory;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.mysema.query.Tuple;
import com.mysema.query.types.EntityPath;
import com.mysema.query.types.Expression;
import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.QTuple;
import com.mysema.query.types.expr.BooleanExpression;
import com.mysema.query.types.expr.DateTimeExpression;
import com.mysema.query.types.expr.EnumExpression;
import com.mysema.query.types.expr.NumberExpression;
import com.mysema.query.types.expr.StringExpression;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
public class QueryBiz {

  private static final Logger log = LoggerFactory.getLogger(QueryBiz.class);

  /**
   * Prepended to the entity's simple name to find the generated path class in the same package,
   * e.g. com.x.User gives com.x.QUser.
   */
  private static final String ENTITY_PATH_CLS_PREFIX = "Q";

  @Autowired
  private QueryDslHelper queryDslHelper;

  public <T extends EntityPath> List<Map<String, Object>> query(Class<T> entityPathCls, QueryCondition condition)
      throws NoSuchMethodException, InstantiationException, IllegalAccessException,
      InvocationTargetException {
    log.debug("Entity: {}, Condition: {}", entityPathCls.getSimpleName(), condition);
    T entityPath = QueryDslUtils.getEntityPath(entityPathCls);
    // The same tuple drives both the projection and the later mapping of tuple columns back to map
    // keys, so the instance passed to formatMapResult must be this one.
    QTuple tuple = QueryDslUtils.getQueryTuple(entityPath, condition.getFields());
    QueryDslExecutor queryDslExecutor = queryDslHelper.createQueryDslExecutor(entityPath)
        .applyQueryFields(tuple)
        .applyWhere(getFilterExpression(entityPathCls, condition))
        .applyOrders(getOrders(entityPath, condition));
    List<Map<String, Object>> result = queryDslHelper.formatMapResult(queryDslExecutor.query(), tuple);
    log.debug("Results Size: {}", result == null ? 0 : result.size());
    return result;
  }

  /**
   * Ignores condition.getFields(): the tuple is built with null. Rows only become DTOs when that
   * tuple has exactly one argument holding a BaseModel; see TupleBaseDtoFunction.
   */
  public <T extends EntityPath> List<BaseDto> queryForObjects(Class<T> entityPathCls, QueryCondition condition)
      throws NoSuchMethodException, InstantiationException, IllegalAccessException,
      InvocationTargetException {
    log.debug("Entity: {}, Condition: {}", entityPathCls.getSimpleName(), condition);
    T entityPath = QueryDslUtils.getEntityPath(entityPathCls);
    QTuple tuple = QueryDslUtils.getQueryTuple(entityPath, null);
    QueryDslExecutor queryDslExecutor = queryDslHelper.createQueryDslExecutor(entityPath)
        .applyQueryFields(tuple)
        .applyWhere(getFilterExpression(entityPathCls, condition))
        .applyOrders(getOrders(entityPath, condition));
    List<BaseDto> result = formatObjectResult(queryDslExecutor.query(), tuple);
    log.debug("Results Size: {}", result == null ? 0 : result.size());
    return result;
  }

  public <T extends EntityPath> PaginationMapData pagination(Class<T> entityPathCls, QueryCondition condition)
      throws NoSuchMethodException, InstantiationException, IllegalAccessException,
      InvocationTargetException {
    log.debug("Entity: {}, Condition: {}", entityPathCls.getSimpleName(), condition);
    T entityPath = QueryDslUtils.getEntityPath(entityPathCls);
    QTuple tuple = QueryDslUtils.getQueryTuple(entityPath, condition.getFields());
    QueryDslExecutor queryDslExecutor = queryDslHelper.createQueryDslExecutor(entityPath)
        .applyQueryFields(tuple)
        .applyWhere(getFilterExpression(entityPathCls, condition))
        .applyOrders(getOrders(entityPath, condition));
    // The returned Page carries the totals that PaginationMapData later exposes, and it also holds
    // the content rows that are formatted into maps.
    Page<Tuple> result = queryDslExecutor.pagination(condition.getOffset(), condition.getLimit());
    PaginationMapData data =
        PaginationMapData.formatFrom(result, queryDslHelper.formatMapResult(result, tuple));
    log.debug(
        "Results Size: {}, Total Pages: {}, Page Size: {}, Current Page Number: {}, Current Page Size: {}",
        data.getTotalSize(), data.getTotalPages(), data.getPageSize(), data.getCurrentPage(),
        data.getCurrentPageSize());
    return data;
  }

  /**
   * Same pipeline as pagination, but the page content is converted through formatObjectResult, so
   * the DTO rules of TupleBaseDtoFunction apply to each element.
   */
  public <T extends EntityPath> PaginationObjectData paginationForObjects(Class<T> entityPathCls,
      QueryCondition condition)
      throws NoSuchMethodException, InstantiationException, IllegalAccessException,
      InvocationTargetException {
    log.debug("Entity: {}, Condition: {}", entityPathCls.getSimpleName(), condition);
    T entityPath = QueryDslUtils.getEntityPath(entityPathCls);
    QTuple tuple = QueryDslUtils.getQueryTuple(entityPath, null);
    QueryDslExecutor queryDslExecutor = queryDslHelper.createQueryDslExecutor(entityPath)
        .applyQueryFields(tuple)
        .applyWhere(getFilterExpression(entityPathCls, condition))
        .applyOrders(getOrders(entityPath, condition));
    Page<Tuple> result = queryDslExecutor.pagination(condition.getOffset(), condition.getLimit());
    PaginationObjectData data =
        PaginationObjectData.formatFrom(result, formatObjectResult(result, tuple));
    log.debug(
        "Results Size: {}, Total Pages: {}, Page Size: {}, Current Page Number: {}, Current Page Size: {}",
        data.getTotalSize(), data.getTotalPages(), data.getPageSize(), data.getCurrentPage(),
        data.getCurrentPageSize());
    return data;
  }

  /**
   * Derives the path class by naming convention only, then makes an unchecked cast. It throws
   * ClassNotFoundException when no class named package + "Q" + simple name exists.
   */
  public static <T extends EntityPath, K extends BaseModel> Class<T> getEntityPathCls(Class<K> entityCls)
      throws ClassNotFoundException {
    StringBuilder entityPathClsName = new StringBuilder();
    entityPathClsName.append(entityCls.getPackage().getName()).append(".");
    entityPathClsName.append(ENTITY_PATH_CLS_PREFIX).append(entityCls.getSimpleName());

    return (Class<T>) Class.forName(entityPathClsName.toString());
  }

  /**
   * Returns null rather than an empty list when no sort is given. Sort fields and order values are
   * paired by position. Example: sort "name,age" with order "asc" gives name ascending and age
   * descending, because a missing order entry defaults to descending. Only the exact string "desc"
   * means descending, so "DESC" or " desc" after a comma sorts ascending.
   */
  public <T extends EntityPath> List<OrderSpecifier<?>> getOrders(T entityPath, QueryCondition condition)
      throws NoSuchMethodException, InstantiationException, IllegalAccessException,
      InvocationTargetException {
    List<OrderSpecifier<?>> orders = null;
    if (SthStringUtils.isNotEmpty(condition.getSort())) {
      orders = new ArrayList<OrderSpecifier<?>>();
      String[] sortFields = condition.getSort().split(",");
      String[] sortOrders = null;
      if (SthStringUtils.isNotEmpty(condition.getOrder())) {
        sortOrders = condition.getOrder().split(",");
      }

      for (int i = 0; i < sortFields.length; i++) {
        boolean descOrder = true;
        if (sortOrders != null && sortOrders.length > i) {
          descOrder = sortOrders[i].equals("desc");
        }
        orders.add(QueryDslUtils.getOrder(entityPath, sortFields[i], descOrder));
      }
    }
    return orders;
  }

  /**
   * Returns null when the filter string is empty or parses to an empty map. Any exception thrown
   * while parsing or building is wrapped in a new QueryConditionParseException, including the
   * per-field one thrown by getFieldsExpressions.
   */
  public <T extends EntityPath> BooleanExpression getFilterExpression(Class<T> entityPathCls, QueryCondition condition) {
    try {
      BooleanExpression filtersWhere = null;

      String filterStr = condition.getFilter();
      if (SthStringUtils.isNotEmpty(filterStr)) {
        // create input type (JavaType object basically)
        // assume Map of String to QueryFilter values
        Map<String, QueryFilter> listFilters = SthObjectMapperUtils.JSON.objectify(filterStr,
            TypeFactory.defaultInstance().constructMapType(Map.class, String.class, QueryFilter.class));
        log.debug("parsed filter: {}", listFilters);

        if (listFilters != null && !listFilters.isEmpty()) {
          boolean isOrBetweenFields = false;
          List<String> orFields = null;
          // The special OR_BETWEEN_FIELDS entry lists in its _values the fields to join with OR.
          // Example: keys a, b, c plus an OR entry with values [a, b] gives (a OR b) AND c. If
          // that list is empty, every key is ORed instead: a OR b OR c. If the entry's value is
          // null, get_values throws and the outer catch wraps the error.
          if (listFilters.containsKey(QueryFilter.OR_BETWEEN_FIELDS)) {
            isOrBetweenFields = true;
            orFields = listFilters.get(QueryFilter.OR_BETWEEN_FIELDS).get_values();
            if (SthCollectionUtils.isNotEmpty(orFields)) {
              filtersWhere = getFieldsExpressions(orFields, entityPathCls, listFilters, true);
            } else {
              filtersWhere = getFieldsExpressions(Lists.newArrayList(listFilters.keySet()), entityPathCls, listFilters, true);
            }
          }
          // Only a non-empty OR list leaves fields to AND. With an empty list, the OR branch above
          // has already covered every key.
          if (isOrBetweenFields && SthCollectionUtils.isNotEmpty(orFields)) {
            // find field filter not in orFields
            List<String> andFields = new ArrayList<String>();
            // andFields also picks up the OR_BETWEEN_FIELDS key itself, which is harmless because
            // getFieldsExpressions skips that key.
            for (String field : listFilters.keySet()) {
              if (!orFields.contains(field)) {
                andFields.add(field);
              }
            }
            if (SthCollectionUtils.isNotEmpty(andFields)) {
              BooleanExpression andFieldsFiltersWhere = getFieldsExpressions(andFields, entityPathCls, listFilters, false);
              // filtersWhere can still be null here when none of the OR fields produced a
              // predicate, so the AND part then stands alone.
              filtersWhere = filtersWhere == null ? andFieldsFiltersWhere : filtersWhere.and(andFieldsFiltersWhere);
            }
          } else if (!isOrBetweenFields) {
            filtersWhere = getFieldsExpressions(Lists.newArrayList(listFilters.keySet()), entityPathCls, listFilters, false);
          }
        }
      }
      return filtersWhere;
    } catch (Exception e) {
      throw new QueryConditionParseException(e);

    }
  }

  /**
   * @param fields            要连接的字段
   * @param filters           所有字段的搜索要求
   * @param isOrBetweenFields 字段之间是OR还是AND
   */
  private <T extends EntityPath> BooleanExpression getFieldsExpressions(List<String> fields, Class<T> entityPathCls,
      Map<String, QueryFilter> filters, boolean isOrBetweenFields) {
    // Walks the filters map in its own iteration order, not in the order of the fields list, so
    // predicates are joined in map order. The entity path instance is fetched again for every
    // field.
    BooleanExpression fieldsFiltersWhere = null;
    for (Map.Entry<String, QueryFilter> entry : filters.entrySet()) {
      if (QueryFilter.OR_BETWEEN_FIELDS.equals(entry.getKey()) || !fields.contains(entry.getKey()))
        continue;

      BooleanExpression fieldFiltersWhere = null;
      String fieldName = entry.getKey();
      Expression field = null;
      try {
        // A null path for an unknown name makes checkNotNull throw, and that error is rethrown
        // with the field name. An unresolvable field therefore fails the whole filter instead of
        // being ignored.
        field = Preconditions.checkNotNull(QueryDslUtils.getColumnFieldPath(QueryDslUtils.getEntityPath(entityPathCls), fieldName, true),
            "Unknown filter field: %s", fieldName);
      } catch (Exception e) {
        throw new QueryConditionParseException("Cannot filter on field: " + fieldName, e);
      }

      if (field != null) {
        QueryFilter filter = entry.getValue();
        if (filter != null) {
          // Wraps cnt and ncnt in % for LIKE matching, e.g. "ab" becomes "%ab%". This mutates the
          // parsed QueryFilter, which is built fresh from JSON on each getFilterExpression call.
          if (SthStringUtils.isNotEmpty(filter.getCnt()))
            filter.setCnt("%" + filter.getCnt() + "%");
          if (SthStringUtils.isNotEmpty(filter.getNcnt()))
            filter.setNcnt("%" + filter.getNcnt() + "%");
        }

        // Every single-value operator that has a value is joined using the filter's own or flag.
        // Example: gt "1" and lt "10" with or false gives field > 1 AND field < 10. With or true
        // it gives field > 1 OR field < 10.
        for (QueryFilterComparator comparator : QueryFilterComparator.values()) {
          fieldFiltersWhere = addSingleParamBooleanExpression(fieldFiltersWhere, field, comparator, filter);
        }

        // The list-based operators are added after the single-value ones, in this order, each
        // joined onto the same per-field expression by the same or flag.
        fieldFiltersWhere = addNeqAllBooleanExpression(fieldFiltersWhere, field, filter);
        fieldFiltersWhere = addCntAnyOrNCntAllParamBooleanExpression(fieldFiltersWhere, field, filter);
        fieldFiltersWhere = addInParamBooleanExpression(fieldFiltersWhere, field, filter);

        if (fieldFiltersWhere != null) {
          // Per-field predicates are joined with each other by isOrBetweenFields, which is
          // separate from the within-field or flag used above.
          fieldsFiltersWhere = fieldsFiltersWhere == null ? fieldFiltersWhere
              : (isOrBetweenFields ? fieldsFiltersWhere.or(fieldFiltersWhere)
                  : fieldsFiltersWhere.and(fieldFiltersWhere));
        }

      }
    }
    return fieldsFiltersWhere;
  }

  /**
   * Values in neq_all are always ANDed together, whatever the filter's or flag says. Example:
   * ["a","b"] gives f != a AND f != b, so the field must differ from all of them. Only the
   * finished group is joined to the existing expression by the or flag.
   */
  private BooleanExpression addNeqAllBooleanExpression(BooleanExpression fieldFiltersWhere,
      Expression field, QueryFilter filter) {
    if (SthCollectionUtils.isNotEmpty(filter.getNeq_all())) {
      BooleanExpression neqAll = null;
      for (String value : filter.getNeq_all()) {
        neqAll = addBooleanExpression(neqAll, field, false, QueryFilterComparator.NE,
            castCompareParam(field, value));
      }
      if (neqAll != null) {
        fieldFiltersWhere = fieldFiltersWhere == null ? neqAll
            : (filter.isOr() ? fieldFiltersWhere.or(neqAll) : fieldFiltersWhere.and(neqAll));
      }
    }
    return fieldFiltersWhere;
  }

  private BooleanExpression addCntAnyOrNCntAllParamBooleanExpression(BooleanExpression fieldFiltersWhere,
      Expression field, QueryFilter filter) {
    // cnt_any values are ORed LIKE patterns, so any one match is enough. Below, ncnt_all values
    // are ANDed NOT LIKE patterns, so none may match. In both lists the raw strings are wrapped in
    // % directly, without castCompareParam.
    if (SthCollectionUtils.isNotEmpty(filter.getCnt_any())) {
      BooleanExpression cntAny = null;
      for (String value : filter.getCnt_any()) {
        cntAny = addBooleanExpression(cntAny, field, true, QueryFilterComparator.LIKE,
            "%" + value + "%");
      }
      if (cntAny != null) {
        fieldFiltersWhere = fieldFiltersWhere == null ? cntAny
            : (filter.isOr() ? fieldFiltersWhere.or(cntAny) : fieldFiltersWhere.and(cntAny));
      }
    }
    if (SthCollectionUtils.isNotEmpty(filter.getNcnt_all())) {
      BooleanExpression ncntAll = null;
      for (String value : filter.getNcnt_all()) {
        ncntAll = addBooleanExpression(ncntAll, field, false, QueryFilterComparator.NOT_LIKE,
            "%" + value + "%");
      }
      if (ncntAll != null) {
        fieldFiltersWhere = fieldFiltersWhere == null ? ncntAll
            : (filter.isOr() ? fieldFiltersWhere.or(ncntAll) : fieldFiltersWhere.and(ncntAll));
      }
    }
    return fieldFiltersWhere;
  }

  private BooleanExpression addInParamBooleanExpression(BooleanExpression fieldFiltersWhere,
      Expression field, QueryFilter filter) {
    // In _values, the EMPTY_VALUE and NOT_EMPTY_VALUE markers become null and empty tests, and all
    // other values are cast and collected into one IN list. Example: on a string path, ["x",
    // EMPTY_VALUE] gives (isEmpty OR isNull) OR in(x).
    if (SthCollectionUtils.isNotEmpty(filter.get_values())) {
      BooleanExpression inExpression = null;
      BooleanExpression eptExpression = null;
      List<Object> params = new ArrayList<Object>();

      for (String value : filter.get_values()) {
        if (QueryFilter.EMPTY_VALUE.equals(value)) {
          // The string check is made on the runtime class of the path. Emptiness tests are added
          // only for string paths; other types get only the null test.
          if (StringExpression.class.isAssignableFrom(field.getClass())) {
            eptExpression = addBooleanExpression(eptExpression, field, true,
                QueryFilterComparator.IS_EMPTY);
          }
          eptExpression = addBooleanExpression(eptExpression, field, true,
              QueryFilterComparator.IS_NULL);
        } else if (QueryFilter.NOT_EMPTY_VALUE.equals(value)) {
          // For NOT_EMPTY_VALUE on a string path, the tests are ANDed: isNotEmpty AND isNotNull.
          if (StringExpression.class.isAssignableFrom(field.getClass())) {
            eptExpression = addBooleanExpression(eptExpression, field, false,
                QueryFilterComparator.IS_NOT_EMPTY);
          }
          eptExpression = addBooleanExpression(eptExpression, field, false,
              QueryFilterComparator.IS_NOT_NULL);
        } else {
          params.add(castCompareParam(field, value));
        }
      }

      if (eptExpression != null) {
        // inExpression is always null at this point, so the marker expression simply becomes the
        // start of the result, and the IN predicate is then ORed onto it.
        inExpression = inExpression != null ? inExpression.or(eptExpression) : eptExpression;
      }
      inExpression = addBooleanExpression(inExpression, field, true, QueryFilterComparator.IN,
          params.toArray(new Object[params.size()]));

      if (inExpression != null) {
        fieldFiltersWhere = fieldFiltersWhere != null
            ? (filter.isOr() ? fieldFiltersWhere.or(inExpression) : fieldFiltersWhere.and(inExpression))
            : inExpression;
      }
    }
    return fieldFiltersWhere;
  }

  private BooleanExpression addSingleParamBooleanExpression(BooleanExpression filtersWhere, Expression field,
      QueryFilterComparator comparator, QueryFilter filter) {
    // IN is skipped here because its list of values is handled separately by
    // addInParamBooleanExpression.
    if (comparator == QueryFilterComparator.IN) {
      return filtersWhere;
    }
    Object compareParam = getSingleCompareParam(field, comparator, filter);
    if (compareParam != null) {
      filtersWhere = addBooleanExpression(filtersWhere, field, filter.isOr(), comparator, compareParam);
    }
    return filtersWhere;
  }

  private Object getSingleCompareParam(Expression field, QueryFilterComparator comparator,
      QueryFilter filter) {
    // Maps each comparator to the filter's one string attribute. Comparators without a case, and a
    // null filter, yield null, so addSingleParamBooleanExpression adds nothing for them. LIKE and
    // NOT_LIKE receive the already %-wrapped cnt and ncnt.
    if (filter != null) {
      switch (comparator) {
        case EQ:
          return castCompareParam(field, filter.getEq());
        case NE:
          return castCompareParam(field, filter.getNeq());
        case GT:
          return castCompareParam(field, filter.getGt());
        case LT:
          return castCompareParam(field, filter.getLt());
        case GOE:
          return castCompareParam(field, filter.getGoe());
        case LOE:
          return castCompareParam(field, filter.getLoe());
        case NOT_LIKE:
          return castCompareParam(field, filter.getNcnt());
        case LIKE:
          return castCompareParam(field, filter.getCnt());
      }
    }
    return null;
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private Object castCompareParam(Expression field, String value) {
    if (value != null) {
      try {
        if (NumberExpression.class.isAssignableFrom(field.getClass())) {
          // Integer is matched only as the boxed class. Other numeric types listed here also
          // accept their primitive class.
          if (field.getType() == Integer.class)
            return Integer.parseInt(value);
          if (field.getType() == Double.class || field.getType() == double.class)
            return Double.parseDouble(value);
          if (field.getType() == Long.class || field.getType() == long.class)
            return Long.parseLong(value);
          if (field.getType() == Float.class || field.getType() == float.class)
            return Float.parseFloat(value);
          if (field.getType() == Short.class || field.getType() == short.class)
            return Short.parseShort(value);
        } else if (BooleanExpression.class.isAssignableFrom(field.getClass())) {
          return Boolean.parseBoolean(value);
        } else if (EnumExpression.class.isAssignableFrom(field.getClass())) {
          // Enum values are tried first as ordinals: for an enum with constants A, B, C, "1" gives
          // B.
          try {
            Class enumType = field.getType();
            try {
              // 先按数字来找
              Integer intVal = Integer.parseInt(value);
              int count = 0;
              for (Object enumObj : enumType.getEnumConstants()) {
                if (count == intVal)
                  return enumObj;
                count++;
              }
              // A number with no matching ordinal, e.g. "5" for three constants, returns the raw
              // string without trying a name match.
              return value;
            } catch (Exception e) {

            }
            // A non-numeric value is compared with each constant's toString(), not name(), so an
            // enum that overrides toString matches on that text. With no match, the raw string is
            // returned.
            for (Object enumObj : enumType.getEnumConstants()) {
              if (enumObj.toString().equals(value))
                return enumObj;
            }
          } catch (Exception e) {
            // not enum type
          }
          return value;
        } else if (DateTimeExpression.class.isAssignableFrom(field.getClass())) {
          try {
            // A date that fails to parse with the default format is swallowed, and the method
            // returns the raw string.
            return SthDateUtils.getDefaultDateFormat().parse(value);
          } catch (Exception e) {

          }
        }
      } catch (Exception e) {
        return value;
      }
    }
    return value;
  }

  /**
   * The predicate itself is built by QueryDslUtils from the comparator's operator and the
   * parameters. When that returns null, the accumulator is returned unchanged. The first non-null
   * predicate becomes the accumulator, and later ones are joined with OR or AND according to isOr.
   */
  private BooleanExpression addBooleanExpression(BooleanExpression filtersWhere, Expression fieldPath,
      boolean isOr, QueryFilterComparator comparator, Object... compareParams) {
    BooleanExpression filterWhere = QueryDslUtils.getFilterExpression(fieldPath, comparator.getComparator(), compareParams);
    if (filterWhere != null) {
      filtersWhere = filtersWhere == null ? filterWhere
          : (isOr ? filtersWhere.or(filterWhere) : filtersWhere.and(filterWhere));
    }
    return filtersWhere;
  }

  /**
   * A null or empty input returns a new empty list. Otherwise Lists.transform returns a lazy view,
   * so each row is converted on every access, and a row that cannot be converted reads as null.
   */
  public List<BaseDto> formatObjectResult(List<Tuple> result, QTuple tuple) {
    if (SthCollectionUtils.isEmpty(result)) {
      return Lists.newArrayList();
    }

    return Lists.transform(result, new TupleBaseDtoFunction(tuple));
  }

  public List<BaseDto> formatObjectResult(Page<Tuple> result, QTuple tuple) {
    // Uses the Page's requested page size, not the content count, to decide on the empty result.
    // An empty page with a non-zero size goes on to transform its empty content.
    if (result == null || result.getSize() == 0) {
      return Lists.newArrayList();
    }

    return Lists.transform(result.getContent(), new TupleBaseDtoFunction(tuple));
  }

  /**
   * Converts one result tuple into a DTO. It returns null for multi-column tuples, for values that
   * are not BaseModel instances, and for failures during reflection.
   */
  private static class TupleBaseDtoFunction implements Function<Tuple, BaseDto>, Serializable {

    private final QTuple tuple;

    private TupleBaseDtoFunction(QTuple tuple) {
      this.tuple = Preconditions.checkNotNull(tuple);
    }

    @Override
    public BaseDto apply(@Nullable Tuple input) {
      // Only single-argument tuples are converted, because the one column must hold the whole
      // entity.
      if (tuple.getArgs().size() == 1) {
        Object entity = input.get(tuple.getArgs().get(0));
        if (BaseModel.class.isAssignableFrom(entity.getClass())) {
          // The DTO class is read from the first type argument of the entity's direct generic
          // superclass. If that superclass is not parameterized, the method falls through and
          // returns null.
          Type type = entity.getClass().getGenericSuperclass();
          if (type instanceof ParameterizedType) {
            Type[] p = ((ParameterizedType) type).getActualTypeArguments();
            Class<?> dtoClass = (Class<?>) p[0];
            Constructor<?> constructor;

            try {
              // A public no-argument constructor is preferred, and the entity then fills the DTO
              // through toDto. Without one, a public constructor taking the entity is used
              // instead.
              constructor = dtoClass.getConstructor();

              try {
                BaseDto dto = (BaseDto) constructor.newInstance();
                ((BaseModel) entity).toDto(dto);
                return dto;
              } catch (InstantiationException e) {
                return null;
              } catch (IllegalAccessException e) {
                return null;
              } catch (InvocationTargetException e) {
                return null;
              }
            } catch (NoSuchMethodException e) {
              try {
                // getConstructor matches exact parameter types, so the constructor must be
                // declared with the entity's runtime class as its parameter, not with a supertype.
                constructor = dtoClass.getConstructor(entity.getClass());
                return (BaseDto) constructor.newInstance(entity);
              } catch (NoSuchMethodException e1) {
                return null;
              } catch (InvocationTargetException e1) {
                return null;
              } catch (InstantiationException e1) {
                return null;
              } catch (IllegalAccessException e1) {
                return null;
              }
            }
          }
        }
      }

      return null;
    }

  }
}
