/*
 * A Spring Data repository for Customer that also inherits the library's extra methods, such as
 * persist.
 */
package cn.soldetro.sth.infrastructure.example;

import cn.soldetro.sth.infrastructure.persist.jpa.springdatajpa.SthJpaRepository;

public interface CustomerRepository extends SthJpaRepository<Customer, Long> {
}
