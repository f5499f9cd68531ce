/*
 * The JPA entity the example queries, mapped to table orders because ORDER is an SQL keyword; it
 * converts to OrderDto through its BaseModel type parameter.
 */
package cn.soldetro.sth.infrastructure.example;

import cn.soldetro.sth.infrastructure.biz.BaseModel;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
@Table(name = "orders")
public class Order extends BaseModel<OrderDto> {

    public enum Status { NEW, PAID, SHIPPED }

    private String code;
    private Integer quantity;
    private Double amount;
    private Status status;
    private Boolean paid;
    private String remark;
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;
    /**
     * Nullable link, so a query may find orders with no customer.
     */
    @ManyToOne
    private Customer customer;
}
