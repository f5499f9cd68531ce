/*
 * Adds order numbers to the query methods inherited from BaseServiceImpl.
 */
package cn.soldetro.sth.infrastructure.example;

import cn.soldetro.sth.infrastructure.biz.BaseServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;

public class OrderService extends BaseServiceImpl<Order> {

    @Autowired
    private OrderRepository orderRepository;

    /** The next order number, e.g. "PO00000001". */
    public String nextOrderNo(String prefix, Integer length) {
        // The inherited getNextSequence pads the value to eight digits when no length is given, as
        // MariaDbSequenceTest shows.
        return getNextSequence(orderRepository, prefix, length);
    }
}
