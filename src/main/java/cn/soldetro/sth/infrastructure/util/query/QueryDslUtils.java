/*
 * Helps build QueryDSL JPA queries from plain inputs: Spring Data page requests and sorts become
 * offset, limit and orderBy calls, and dotted property names such as "dept.name" are resolved by
 * reflection into the path fields of generated query classes. When a name reaches through an
 * associated entity, the expression is rebuilt on a fresh instance of that entity's query class.
 * That instance is named after the join path with each dot replaced by FIELD_NAME_SPLIT, so the
 * result is rooted at that alias instead of the query root. Filters are built by finding a
 * comparison method on the expression by name and invoking it.
 */
package cn.soldetro.sth.infrastructure.util.query;

import cn.soldetro.sth.infrastructure.util.SthStringUtils;

import com.google.common.collect.Lists;
import com.mysema.query.jpa.impl.JPAQuery;
import com.mysema.query.types.EntityPath;
import com.mysema.query.types.Expression;
import com.mysema.query.types.OrderSpecifier;
import com.mysema.query.types.Path;
import com.mysema.query.types.QTuple;
import com.mysema.query.types.expr.BooleanExpression;
import com.mysema.query.types.expr.ComparableExpressionBase;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import org.springframework.data.querydsl.QPageRequest;
import org.springframework.data.querydsl.QSort;

public class QueryDslUtils {

    public static final int DEFAULT_OFFSET = 0;
    public static final int DEFAULT_LIMIT_PER_PAGE = 25;
    public static final String DEFAULT_FIELD = "id";
    public static final String FIELDS_SPLIT = ",";

    public static final String FIELD_PATH_SPLIT = ".";
    /**
     * Regex form of FIELD_PATH_SPLIT for replaceAll, where a bare dot would match every character.
     */
    public static final String FIELD_PATH_SPLIT_REG = "\\.";
    /**
     * Replaces each dot when a join path becomes an alias name, e.g. "user.dept" becomes
     * "user_______dept".
     */
    public static final String FIELD_NAME_SPLIT = "_______";

    public static JPAQuery applyPagination(JPAQuery query, QPageRequest pageable) {

        // A null request leaves the query without offset, limit or ordering.
        if (pageable == null) {
            return query;
        }

        // getOffset is page number times page size, so page 2 of size 20 skips 40 rows.
        query.offset(pageable.getOffset());
        query.limit(pageable.getPageSize());

        return applyOrders(query, pageable.getSort().getOrderSpecifiers()
                .toArray(new OrderSpecifier[pageable.getSort().getOrderSpecifiers().size()]));
    }

    public static JPAQuery applyOrders(JPAQuery query, List<OrderSpecifier<?>> orders) {
        return applyOrders(query, orders.toArray(new OrderSpecifier[orders.size()]));
    }

    public static JPAQuery applyOrders(JPAQuery query, OrderSpecifier<?>... orders) {
        return query.orderBy(orders);
    }

    public static QPageRequest getPageRequest(Integer offset, Integer limit, OrderSpecifier<?>... orders) {

        return getPageRequest(offset, limit, new QSort(orders));
    }

    public static QPageRequest getPageRequest(Integer offset, Integer limit, List<OrderSpecifier<?>> orders) {

        return getPageRequest(offset, limit, new QSort(orders));
    }

    public static QPageRequest getPageRequest(Integer offset, Integer limit, QSort sort) {

        // Falls back to page 0 of DEFAULT_LIMIT_PER_PAGE rows when either value is null, the
        // offset is negative or the limit is not positive.
        int currentPage = 0;
        int pageSize = DEFAULT_LIMIT_PER_PAGE;
        if (offset != null && limit != null && offset >= 0 && limit > 0) {

            // Integer division rounds the offset down to a page boundary: offset 50 with limit 20
            // gives page 2, which starts at row 40.
            currentPage = offset / limit;
            pageSize = limit;
        }

        return new QPageRequest(currentPage, pageSize, sort);
    }

    public static <T extends EntityPath> T getEntityPath(Class<T> entityPathCls)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException {
        return getEntityPath(entityPathCls, null);
    }

    public static <T extends EntityPath> T getEntityPath(Class<T> entityPathCls, String newPathName)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {

        // With a name, a new query instance is built through its String constructor, which must be
        // public or NoSuchMethodException is thrown.
        if (SthStringUtils.isNotEmpty(newPathName)) {

            return entityPathCls.getConstructor(String.class).newInstance(newPathName);
        } else {

            StringBuilder entityPathProp = new StringBuilder();
            // Without a name, the shared instance is read from the field named after the class
            // minus its first character, lower-cased at the start: QUser gives "user".
            String entityClsSimpleName = entityPathCls.getSimpleName().substring(1);
            entityPathProp.append(Character.toLowerCase(entityClsSimpleName.charAt(0)));
            entityPathProp.append(entityClsSimpleName.substring(1));

            // Only fields declared on this class are searched, and null comes back when none
            // carries the derived name.
            for (Field field : entityPathCls.getDeclaredFields()) {

                if (field.getName().equals(entityPathProp.toString())) {
                    return (T) field.get(entityPathCls);
                }
            }

            return null;
        }
    }

    public static <T extends EntityPath> QTuple getQueryTuple(T queryEntityPath, String fields)
            throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {

        List<Expression> colExpressions = Lists.newArrayList();

        if (SthStringUtils.isNotEmpty(fields)) {

            // Each comma-separated name is resolved with join aliasing, and names that resolve to
            // nothing are dropped silently, so "name, nosuch" yields a one-column tuple.
            String[] fieldsArr = SthStringUtils.splitAndTrim(fields, FIELDS_SPLIT);
            for (String field : fieldsArr) {

                Expression exp = getColumnQueryExpression(queryEntityPath, field.trim(), false);
                if (exp != null) {
                    colExpressions.add(exp);
                }
            }
        }

        // When fields is empty or no name resolves, the tuple holds the whole entity as its only
        // column.
        if (colExpressions.isEmpty()) {
            colExpressions.add(queryEntityPath);
        }

        return new QTuple(colExpressions.toArray(new Expression[colExpressions.size()]));
    }

    public static <T extends EntityPath> OrderSpecifier getOrder(T queryEntityPath, String sortField, boolean desc)
            throws IllegalAccessException, NoSuchMethodException, InstantiationException, InvocationTargetException {

        OrderSpecifier order = null;

        if (SthStringUtils.isNotEmpty(sortField)) {

            // With noEntityPathReturn true, a sort on an association such as "dept" orders by its
            // "id", and the path is taken from the root, not from a join alias.
            Expression path = getColumnFieldPath(queryEntityPath, sortField.trim(), true);
            // Only comparable paths can give asc or desc; any other path falls through to the
            // default order.
            if (path != null && path instanceof ComparableExpressionBase) {

                ComparableExpressionBase comparablePath = (ComparableExpressionBase) path;
                if (desc) {
                    order = comparablePath.desc();
                } else {
                    order = comparablePath.asc();
                }
            }
        }

        // 默认按id 倒序
        if (order == null) {

            // Unlike the sort field, the fallback goes through getColumnQueryExpression; the order
            // stays null when the entity has no comparable id field.
            Expression path = getColumnQueryExpression(queryEntityPath, DEFAULT_FIELD, true);
            if (path instanceof ComparableExpressionBase) {
                order = ((ComparableExpressionBase) path).desc();
            }
        }

        return order;
    }

    /**
     * 构建比较表达式,根据compareParams类型找到匹配的方法,优先查找参数类型精准匹配的方法
     */
    public static BooleanExpression getFilterExpression(Expression fieldExp, String compareOperation, Object... compareParams) {

        // Returns null rather than failing when there is no expression or no operation name, and
        // likewise when no candidate method succeeds.
        if (fieldExp == null || !SthStringUtils.isNotEmpty(compareOperation)) {
            return null;
        }

        List<Class<?>> compareParamsClassesList = Lists.newArrayList();
        if (compareParams != null) {

            for (Object compareParam : compareParams) {
                // The exact lookup uses the arguments' runtime classes, so a method declared with
                // Object or primitive parameters is only reached through the name-and-arity
                // fallback.
                compareParamsClassesList.add(compareParam.getClass());
            }
        }
        Class<?>[] compareParamsClasses = compareParamsClassesList.toArray(new Class[compareParamsClassesList.size()]);
        List<Method> methods = findMethod(fieldExp.getClass(), compareOperation, compareParamsClasses);
        // Candidates are tried in order, and the first one that invokes and yields a
        // BooleanExpression wins.
        for (Method method : methods) {
            try {
                if (method.isVarArgs()) {
                    // A varargs method gets all arguments packed into one array of its first
                    // parameter's component type, passed as that single parameter.
                    Object args = Array.newInstance(method.getParameterTypes()[0].getComponentType(),
                            compareParams != null ? compareParams.length : 0);
                    if (compareParams != null && compareParams.length > 0) {
                        System.arraycopy(compareParams, 0, args, 0, compareParams.length);
                    }
                    return (BooleanExpression) method.invoke(fieldExp, args);
                } else {

                    return (BooleanExpression) method.invoke(fieldExp, compareParams);
                }
            } catch (Exception e) {

                // 若方法调用异常忽略并尝试调用下一个方法
            }
        }
        return null;
    }

    /**
     * 根据方法名和入参查找符合要求的方法,当前类找不到时遍历父类
     */
    public static List<Method> findMethod(Class<?> cls, String methodName, Class<?>... paramsCls) {

        Class<?> iterCls = cls;
        // The walk climbs superclasses and stops before Object, so methods declared only on Object
        // are never found.
        while (iterCls != Object.class) {
            try {
                Method method = iterCls.getDeclaredMethod(methodName, paramsCls);

                return Lists.newArrayList(method);
            } catch (NoSuchMethodException e) {

                List<Method> methods = Lists.newArrayList();

                // Without an exact match, every same-named method of this class with the same
                // parameter count, or any varargs one, becomes a candidate.
                for (Method methodIter : iterCls.getDeclaredMethods()) {

                    if (methodIter.getName().equals(methodName)) {

                        if (methodIter.getParameterTypes().length == paramsCls.length)
                            methods.add(methodIter);
                        else {
                            if (methodIter.isVarArgs()) {
                                methods.add(methodIter);
                            }
                        }
                    }
                }
                // The first class in the hierarchy with any candidate ends the walk, so overloads
                // further up are not considered.
                if (methods.size() > 0) {
                    return methods;
                }

                // 当该类中没有找到方法,遍历继承的类
                iterCls = iterCls.getSuperclass();
            }
        }

        return Lists.newArrayList();
    }

    /**
     * 正常情况下返回字段列的最后一个元素;跨表查询时,返回以join别名实体路径为根的字段表达式
     *
     * @param queryColName 支持xx.aa,xx.bb 全路径查询
     */
    public static <T extends EntityPath> Expression getColumnQueryExpression(T entityPath, String queryColName,
                                                                             boolean noEntityPathReturn)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException {

        // Example with root "user" and "dept.manager.name": the plain path is
        // user.dept.manager.name, the join path is user.dept.manager, and the result is name on a
        // new manager path named "user_______dept_______manager".
        Expression fieldPath = getColumnFieldPath(entityPath, queryColName, noEntityPathReturn);
        if (fieldPath != null) {

            EntityPath joinExp = getJoinEntityPath(entityPath, fieldPath);
            if (joinExp != null) {

                // An association resolved as an entity, such as "dept" with noEntityPathReturn
                // false, returns the alias path itself.
                if (EntityPath.class.isAssignableFrom(fieldPath.getClass())) {
                    return joinExp;
                }

                // Only the last segment of the plain path is looked up on the alias, so
                // "dept.name" becomes "user_______dept.name".
                return getColumnFieldPath(joinExp, fieldPath.toString().substring(fieldPath.toString().lastIndexOf(FIELD_PATH_SPLIT) + 1, fieldPath.toString().length()), false);
            } else {

                // A direct column such as "name" (path user.name) has no join and is returned as
                // resolved from the root.
                return fieldPath;
            }
        }

        return null;
    }

    public static <T extends EntityPath> Path getColumnFieldPath(T entityPath, String queryColName, boolean noEntityPathReturn)
            throws IllegalAccessException {
        return doGetColumnFieldPath(entityPath, queryColName, noEntityPathReturn);
    }

    private static <T extends EntityPath> Path doGetColumnFieldPath(T path, String queryColName, boolean noEntityPathReturn) throws IllegalAccessException {

        Path findFieldPath = null;

        if (path != null) {

            String nestedQueryColName = null;
            String currentQueryColName = queryColName;
            // Only the first dot splits: "a.b.c" looks up "a" here and passes "b.c" to the
            // recursion, which trims each head.
            int splitIndex = currentQueryColName.indexOf(FIELD_PATH_SPLIT);
            if (splitIndex != -1) {

                nestedQueryColName = currentQueryColName.substring(splitIndex + 1, currentQueryColName.length());
                currentQueryColName = currentQueryColName.substring(0, splitIndex).trim();
            }

            // An entity reached at the end of the name is replaced by its "id" path; for a plain
            // column the added "id" has no effect, because the recursion below needs an entity.
            if (noEntityPathReturn && SthStringUtils.isEmpty(nestedQueryColName)) {
                nestedQueryColName = "id";
            }

            // Only non-static fields declared on the path's own runtime class are searched, so the
            // static shared instance field is skipped.
            for (Field field : path.getClass().getDeclaredFields()) {

                if (!Modifier.isStatic(field.getModifiers()) && field.getName().equals(currentQueryColName)) {

                    findFieldPath = (Path) field.get(path);
                    break;
                }
            }

            // If the remaining name meets a non-entity field, the rest is dropped and that field's
            // path is returned; an unknown name at any level gives null.
            if (findFieldPath != null && SthStringUtils.isNotEmpty(nestedQueryColName) &&
                    EntityPath.class.isAssignableFrom(findFieldPath.getClass())) {

                findFieldPath = doGetColumnFieldPath((EntityPath) findFieldPath, nestedQueryColName, noEntityPathReturn);
            }
        }

        return findFieldPath;
    }

    private static <T extends EntityPath> EntityPath getJoinEntityPath(T queryRootPath, Expression fieldExp)
            throws IllegalAccessException, NoSuchMethodException, InstantiationException, InvocationTargetException {

        Path joinExp = null;
        // Position of the dot after the root name; a path with no dot is a root and has no join.
        int index = fieldExp.toString().indexOf(FIELD_PATH_SPLIT);

        if (index != -1) {

            if (EntityPath.class.isAssignableFrom(fieldExp.getClass())) {

                joinExp = (Path) fieldExp;

            } else if (fieldExp.toString().indexOf(FIELD_PATH_SPLIT, index + 1) != -1) {

                // A column two or more levels deep joins on everything between the root and its
                // last segment: user.dept.manager.name gives "dept.manager", while user.name has
                // no second dot and no join.
                String joinExpPropClsName = fieldExp.toString().substring(index + 1, fieldExp.toString().lastIndexOf(FIELD_PATH_SPLIT));

                joinExp = getColumnFieldPath(queryRootPath, joinExpPropClsName, false);
            }
        }

        if (joinExp != null) {

            // The alias is the join path's text with dots replaced, used to build a fresh instance
            // of the same query class.
            String aliasName = joinExp.toString().replaceAll(FIELD_PATH_SPLIT_REG, FIELD_NAME_SPLIT);
            return getEntityPath((Class<? extends EntityPath>) joinExp.getClass(), aliasName);
        }

        return null;
    }
}
