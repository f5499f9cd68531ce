/*
 * A Spring Data repository for orders; the sequence tests call its nextSequence methods and
 * OrderService uses it for order numbers.
 */
package cn.soldetro.sth.infrastructure.example;

import cn.soldetro.sth.infrastructure.persist.jpa.springdatajpa.SthJpaRepository;

public interface OrderRepository extends SthJpaRepository<Order, Long> {
}
