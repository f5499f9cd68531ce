/*
 * A command-line example that starts ExampleConfig, stores two customers and six orders, and
 * builds one QueryCondition from up to six positional arguments. It runs that condition through
 * the query, pagination and queryForObjects methods of OrderService, prints each result and then
 * prints a new order number. Seeding has to come first because every context gets a new, empty
 * database. If the condition cannot be parsed, the program prints the error and its cause and
 * exits with status 1.
 */
package cn.soldetro.sth.infrastructure.example;

import cn.soldetro.sth.infrastructure.biz.query.PaginationMapData;
import cn.soldetro.sth.infrastructure.biz.query.QueryCondition;
import cn.soldetro.sth.infrastructure.biz.query.exception.QueryConditionParseException;
import cn.soldetro.sth.infrastructure.util.SthDateUtils;

import java.text.ParseException;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The library's example: queries seeded orders on an embedded H2 database through
 * {@link OrderService}.
 *
 * <pre>
 * arguments: [filter JSON] [sort] [order] [fields] [offset] [limit]; an argument given as - is left unset
 * </pre>
 */
public class QueryExample {

    public static void main(String[] args) throws Exception {
        // try-with-resources closes the context, and with it the embedded database, even when a
        // query throws.
        try (AnnotationConfigApplicationContext context =
                     new AnnotationConfigApplicationContext(ExampleConfig.class)) {
            seed(context);
            QueryCondition condition = new QueryCondition();
            condition.setFilter(arg(args, 0));
            condition.setSort(arg(args, 1));
            condition.setOrder(arg(args, 2));
            condition.setFields(arg(args, 3));
            // args[4] is read only when arg returns non-null. A non-numeric offset or limit then
            // throws NumberFormatException, which the catch below does not handle.
            condition.setOffset(arg(args, 4) == null ? null : Integer.valueOf(args[4]));
            condition.setLimit(arg(args, 5) == null ? null : Integer.valueOf(args[5]));

            OrderService orderService = context.getBean(OrderService.class);
            System.out.println("query:");
            // One condition object serves all three calls, so they share the same filter, sort,
            // fields and paging.
            orderService.query(condition).forEach(System.out::println);
            PaginationMapData page = orderService.pagination(condition);
            System.out.printf("pagination: page %d (%d rows) of %d pages, page size %d, %d in total%n",
                    page.getCurrentPage(), page.getCurrentPageSize(), page.getTotalPages(), page.getPageSize(),
                    page.getTotalSize());
            page.getRows().forEach(System.out::println);
            System.out.println("queryForObjects:");
            orderService.queryForObjects(condition).forEach(System.out::println);
            // A null length falls back to the default width; on H2 the value comes from the
            // sequence the script creates.
            System.out.println("next order number: " + orderService.nextOrderNo("PO", null));
        } catch (QueryConditionParseException e) {
            // Only the message and the cause's message are printed, with no stack trace.
            System.out.println(e.getMessage() + ": " + e.getCause().getMessage());
            System.exit(1);
        }
    }

    private static String arg(String[] args, int index) {
        // Example: for args {"{}", "-"}, index 0 returns "{}", index 1 returns null because of
        // "-", and index 5 returns null because the array is shorter.
        return args.length > index && !"-".equals(args[index]) ? args[index] : null;
    }

    /** Two customers and six orders. */
    public static void seed(ApplicationContext context) throws ParseException {
        // Customers are saved first because orders point to them; save returns the stored
        // instance, which carries the id the orders then reference.
        CustomerRepository customerRepository = context.getBean(CustomerRepository.class);
        Customer alice = customer(customerRepository, "Alice");
        Customer bob = customer(customerRepository, "Bob");
        OrderRepository orderRepository = context.getBean(OrderRepository.class);
        // The rows vary every column so that filters can be tried: two code prefixes, all three
        // statuses, both paid flags, remarks set or null, dates a month apart, and one order with
        // no customer.
        order(orderRepository, "PO-1", 1, 10.5, Order.Status.NEW, false, "", "2026-01-01 10:00:00", alice);
        order(orderRepository, "PO-2", 2, 20.0, Order.Status.PAID, true, "rush", "2026-02-01 10:00:00", alice);
        order(orderRepository, "PO-3", 3, 30.0, Order.Status.PAID, true, null, "2026-03-01 10:00:00", bob);
        order(orderRepository, "PO-4", 4, 40.0, Order.Status.SHIPPED, true, "gift wrap", "2026-04-01 10:00:00", bob);
        order(orderRepository, "XO-5", 5, 50.0, Order.Status.SHIPPED, true, "rush gift", "2026-05-01 10:00:00", bob);
        order(orderRepository, "XO-6", 6, 60.0, Order.Status.NEW, false, null, "2026-06-01 10:00:00", null);
    }

    private static Customer customer(CustomerRepository repository, String name) {
        Customer customer = new Customer();
        customer.setName(name);
        return repository.save(customer);
    }

    private static void order(OrderRepository repository, String code, int quantity, double amount,
                              Order.Status status, boolean paid, String remark, String createdAt, Customer customer)
            throws ParseException {
        Order order = new Order();
        order.setCode(code);
        order.setQuantity(quantity);
        order.setAmount(amount);
        order.setStatus(status);
        order.setPaid(paid);
        order.setRemark(remark);
        // Parsed with the library's default date format; a string that does not match throws
        // ParseException out of main.
        order.setCreatedAt(SthDateUtils.getDefaultDateFormat().parse(createdAt));
        order.setCustomer(customer);
        repository.save(order);
    }
}
