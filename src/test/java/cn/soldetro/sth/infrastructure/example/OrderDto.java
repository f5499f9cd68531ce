/*
 * The transfer object an Order is copied into; entity fields with no counterpart here, such as
 * quantity and paid, are not carried over.
 */
package cn.soldetro.sth.infrastructure.example;

import cn.soldetro.sth.infrastructure.biz.BaseDto;
import cn.soldetro.sth.infrastructure.util.modemapper.SkipMapperEnable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class OrderDto extends BaseDto {

    private String code;
    private Double amount;
    private Order.Status status;
    /** Internal note: never copied from the entity. */
    @SkipMapperEnable
    private String remark;
}
