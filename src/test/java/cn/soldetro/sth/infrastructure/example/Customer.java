/*
 * A JPA entity holding only a name, saved through CustomerRepository and referenced by orders in
 * the example and the tests.
 */
package cn.soldetro.sth.infrastructure.example;

import cn.soldetro.sth.infrastructure.biz.BaseDto;
import cn.soldetro.sth.infrastructure.biz.BaseModel;

import javax.persistence.Entity;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Entity
public class Customer extends BaseModel<BaseDto> {

    private String name;
}
