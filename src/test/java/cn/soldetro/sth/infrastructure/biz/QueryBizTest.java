/*
 * Runs OrderService queries against six seeded orders, PO-1 to PO-4, XO-5 and XO-6, inside an
 * ExampleConfig context, covering map rows, DTO rows, pagination, filter operators, OR grouping,
 * sorting, field selection and parse errors. Helpers turn raw strings into a QueryCondition and
 * reduce results to ordered lists of order codes, so each assertion reads as the expected codes.
 */
package cn.soldetro.sth.infrastructure.biz;

import static org.junit.Assert.assertEquals;

import cn.soldetro.sth.infrastructure.biz.query.PaginationMapData;
import cn.soldetro.sth.infrastructure.biz.query.PaginationObjectData;
import cn.soldetro.sth.infrastructure.biz.query.QueryCondition;
import cn.soldetro.sth.infrastructure.biz.query.exception.QueryConditionParseException;
import cn.soldetro.sth.infrastructure.example.ExampleConfig;
import cn.soldetro.sth.infrastructure.example.Order;
import cn.soldetro.sth.infrastructure.example.OrderDto;
import cn.soldetro.sth.infrastructure.example.OrderRepository;
import cn.soldetro.sth.infrastructure.example.OrderService;
import cn.soldetro.sth.infrastructure.example.QueryExample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = ExampleConfig.class)
public class QueryBizTest {

    @Autowired
    private ApplicationContext context;

    @Autowired
    private OrderService orderService;

    @Before
    public void seed() throws Exception {
        // Seeding only when the repository is empty keeps the data at six orders, because the
        // runner reuses one cached context, and its data, across tests.
        if (context.getBean(OrderRepository.class).count() == 0) {
            QueryExample.seed(context);
        }
    }

    /**
     * Argument order is filter, sort, order, fields, offset, limit; null leaves that part unset.
     */
    private static QueryCondition condition(String filter, String sort, String order, String fields, Integer offset,
                                            Integer limit) {
        QueryCondition condition = new QueryCondition();
        condition.setFilter(filter);
        condition.setSort(sort);
        condition.setOrder(order);
        condition.setFields(fields);
        condition.setOffset(offset);
        condition.setLimit(limit);
        return condition;
    }

    private List<Object> codes(QueryCondition condition) throws Exception {
        List<Object> codes = new ArrayList<>();
        // Only the "code" entry of each map row is kept.
        for (Map<String, Object> row : orderService.query(condition)) {
            codes.add(row.get("code"));
        }
        return codes;
    }

    /** The codes of the orders matching the filter, in code order. */
    private List<Object> filtered(String filter) throws Exception {
        // An ascending code sort with only code selected gives a fixed order to compare against.
        return codes(condition(filter, "code", "asc", "code", null, null));
    }

    @Test
    public void queryGivesMapRowsWithTheJoinedEntity() throws Exception {
        // Without a fields list every property comes back, and the joined customer arrives as a
        // nested map.
        List<Map<String, Object>> rows = orderService.query(condition("{\"code\":{\"eq\":\"PO-2\"}}", null, null, null, null, null));

        assertEquals(1, rows.size());
        // 20.0 boxes to a Double, so this also checks that the map value is a Double.
        assertEquals(20.0, rows.get(0).get("amount"));
        assertEquals(Order.Status.PAID, rows.get(0).get("status"));
        assertEquals("Alice", ((Map<?, ?>) rows.get(0).get("customer")).get("name"));
    }

    @Test
    public void queryForObjectsGivesDtos() throws Exception {
        // Selecting only code does not shrink DTOs: amount and status are still filled for PO-3.
        List<BaseDto> dtos = orderService.queryForObjects(condition("{\"status\":{\"eq\":\"PAID\"}}", "code", "asc", "code", null, null));

        assertEquals(2, dtos.size());
        OrderDto dto = (OrderDto) dtos.get(1);
        assertEquals("PO-3", dto.getCode());
        assertEquals(Double.valueOf(30.0), dto.getAmount());
        assertEquals(Order.Status.PAID, dto.getStatus());
    }

    @Test
    public void paginationGivesAPageWithTotals() throws Exception {
        // Offset 3 and limit 2 become page 3 / 2 = 1, counted from 0, so the page starts at row 2
        // and holds PO-3 and PO-4, not PO-4 and XO-5; six orders over pages of two make 3 pages.
        PaginationMapData page = orderService.pagination(condition(null, "code", "asc", "code", 3, 2));

        assertEquals(1, page.getCurrentPage());
        assertEquals(2, page.getCurrentPageSize());
        assertEquals(2, page.getPageSize());
        assertEquals(3, page.getTotalPages());
        assertEquals(6, page.getTotalSize());
        assertEquals(Arrays.asList("PO-3", "PO-4"), Arrays.asList(page.getRows().get(0).get("code"), page.getRows().get(1).get("code")));

        // "true" is converted for the boolean paid field; four orders are paid, and the first
        // three by code end with PO-4.
        PaginationObjectData objects = orderService.paginationForObjects(condition("{\"paid\":{\"eq\":\"true\"}}", "code", "asc", null, 0, 3));
        assertEquals(4, objects.getTotalSize());
        assertEquals("PO-4", ((OrderDto) objects.getRows().get(2)).getCode());
    }

    @Test
    public void filterOperatorsOnEachFieldType() throws Exception {
        // Filter values are strings converted to each field's type: text, numbers, enum names or
        // numbers, dates in the default pattern and booleans.
        assertEquals(Arrays.asList("PO-2"), filtered("{\"code\":{\"eq\":\"PO-2\"}}"));
        assertEquals(Arrays.asList("PO-1", "PO-3", "PO-4", "XO-5", "XO-6"), filtered("{\"code\":{\"neq\":\"PO-2\"}}"));
        assertEquals(Arrays.asList("PO-1", "PO-2"), filtered("{\"quantity\":{\"lt\":\"3\"}}"));
        assertEquals(Arrays.asList("XO-5", "XO-6"), filtered("{\"amount\":{\"gt\":\"40\"}}"));
        // Two operators on one field are ANDed, giving 2 <= quantity <= 4.
        assertEquals(Arrays.asList("PO-2", "PO-3", "PO-4"), filtered("{\"quantity\":{\"goe\":\"2\",\"loe\":\"4\"}}"));
        assertEquals(Arrays.asList("PO-4", "XO-5"), filtered("{\"status\":{\"eq\":\"SHIPPED\"}}"));
        // A numeric string also matches the enum: "1" selects PO-2 and PO-3, the same orders as eq
        // PAID.
        assertEquals(Arrays.asList("PO-2", "PO-3"), filtered("{\"status\":{\"eq\":\"1\"}}"));
        // The upper bound is excluded, since lt is used.
        assertEquals(Arrays.asList("PO-3", "PO-4"),
                filtered("{\"createdAt\":{\"goe\":\"2026-03-01 10:00:00\",\"lt\":\"2026-05-01 10:00:00\"}}"));
        assertEquals(Arrays.asList("PO-1", "XO-6"), filtered("{\"paid\":{\"eq\":\"false\"}}"));
        assertEquals(Arrays.asList("PO-3", "PO-4", "XO-5"), filtered("{\"customer.name\":{\"eq\":\"Bob\"}}"));
    }

    @Test
    public void containsAndListFilters() throws Exception {
        // cnt matches substrings; PO-3 and XO-6 match neither cnt nor ncnt, yet the __ept__ marker
        // below selects them.
        assertEquals(Arrays.asList("PO-2", "XO-5"), filtered("{\"remark\":{\"cnt\":\"rush\"}}"));
        assertEquals(Arrays.asList("PO-1", "PO-4"), filtered("{\"remark\":{\"ncnt\":\"rush\"}}"));
        // cnt_any needs one listed value contained; ncnt_all needs none contained.
        assertEquals(Arrays.asList("PO-2", "PO-4", "XO-5"), filtered("{\"remark\":{\"cnt_any\":[\"gift\",\"rush\"]}}"));
        assertEquals(Arrays.asList("PO-1"), filtered("{\"remark\":{\"ncnt_all\":[\"gift\",\"rush\"]}}"));
        assertEquals(Arrays.asList("PO-1", "PO-3"), filtered("{\"code\":{\"_values\":[\"PO-1\",\"PO-3\"]}}"));
        // __ept__ and __nept__ act as markers within _values rather than literal strings.
        assertEquals(Arrays.asList("PO-1", "PO-2", "PO-3", "XO-6"), filtered("{\"remark\":{\"_values\":[\"rush\",\"__ept__\"]}}"));
        assertEquals(Arrays.asList("PO-2", "PO-4", "XO-5"), filtered("{\"remark\":{\"_values\":[\"__nept__\"]}}"));
        // neq_all keeps exactly the codes that the same _values list would drop.
        assertEquals(Arrays.asList("PO-3", "PO-4", "XO-5", "XO-6"), filtered("{\"code\":{\"neq_all\":[\"PO-1\",\"PO-2\"]}}"));
    }

    @Test
    public void orInsideAFieldAndBetweenFields() throws Exception {
        // _or set to "true" joins this field's operators with OR: quantity below 2 or above 5.
        assertEquals(Arrays.asList("PO-1", "XO-6"), filtered("{\"quantity\":{\"lt\":\"2\",\"gt\":\"5\",\"_or\":\"true\"}}"));
        // An empty __or__ entry joins all field conditions with OR.
        assertEquals(Arrays.asList("PO-1", "XO-6"), filtered("{\"__or__\":{},\"code\":{\"eq\":\"PO-1\"},\"quantity\":{\"eq\":\"6\"}}"));
        // (code = PO-1 OR remark contains rush) AND paid
        assertEquals(Arrays.asList("PO-2", "XO-5"), filtered("{\"__or__\":{\"_values\":[\"code\",\"remark\"]},"
                + "\"code\":{\"eq\":\"PO-1\"},\"remark\":{\"cnt\":\"rush\"},\"paid\":{\"eq\":\"true\"}}"));
    }

    /**
     * The first case sorts paid ascending and quantity descending: unpaid XO-6 then PO-1, then the
     * paid orders from XO-5 down to PO-2.
     */
    @Test
    public void sortAndOrder() throws Exception {
        // a sort field without an order entry is descending
        assertEquals(Arrays.asList("XO-6", "PO-1", "XO-5", "PO-4", "PO-3", "PO-2"),
                codes(condition(null, "paid,quantity", "asc", "code", null, null)));
        // an unknown sort field falls back to id descending
        assertEquals(Arrays.asList("XO-6", "XO-5", "PO-4", "PO-3", "PO-2", "PO-1"),
                codes(condition(null, "nope", "asc", "code", null, null)));
    }

    @Test
    public void nestedFieldsComeBackAsNestedMapsAndUnknownFieldsAreSkipped() throws Exception {
        // Fields are split on commas and trimmed; the unknown "nope" is skipped here, while an
        // unknown filter field throws.
        List<Map<String, Object>> rows = orderService.query(condition("{\"code\":{\"eq\":\"PO-3\"}}", null, null, "code, customer.name, nope", null, null));

        Map<String, Object> expected = new HashMap<>();
        expected.put("code", "PO-3");
        expected.put("customer", Collections.singletonMap("name", "Bob"));
        // Comparing whole maps also proves that no unselected key, such as id, comes back.
        assertEquals(Collections.singletonList(expected), rows);
    }

    @Test
    public void paginationEdges() throws Exception {
        // Offset 10 and limit 5 give page 10 / 5 = 2, starting at row 10, past the six orders: no
        // rows, totals unchanged.
        PaginationMapData pastTheEnd = orderService.pagination(condition(null, "code", "asc", "code", 10, 5));
        assertEquals(2, pastTheEnd.getCurrentPage());
        assertEquals(0, pastTheEnd.getRows().size());
        assertEquals(6, pastTheEnd.getTotalSize());

        // With every part null the defaults are page 0 and page size 25, so all six orders fit on
        // one page.
        PaginationMapData defaults = orderService.pagination(condition(null, null, null, null, null, null));
        assertEquals(0, defaults.getCurrentPage());
        assertEquals(25, defaults.getPageSize());
        assertEquals(6, defaults.getCurrentPageSize());
    }

    /**
     * Malformed filter JSON is reported as QueryConditionParseException.
     */
    @Test(expected = QueryConditionParseException.class)
    public void badFilterJsonIsRefused() throws Exception {
        orderService.query(condition("{code:", null, null, null, null, null));
    }

    /**
     * A filter key naming no property of the entity is refused.
     */
    @Test(expected = QueryConditionParseException.class)
    public void unknownFilterFieldIsRefused() throws Exception {
        orderService.query(condition("{\"nope\":{\"eq\":\"PAID\"}}", null, null, null, null, null));
    }
}
