/*
 * Base for JPA entities: each subclass inherits a database-generated Long id and a toDto method
 * that copies matching properties into a DTO of its declared type through the shared skipping
 * mapper.
 */
package cn.soldetro.sth.infrastructure.biz;

import cn.soldetro.sth.infrastructure.util.modemapper.SkipModelMapper;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import lombok.Getter;
import lombok.Setter;

/**
 * Basic entity with a generated id. The type argument is the entity's DTO class, e.g.
 * {@code Order extends BaseModel<OrderDto>}.
 */
@Getter
@Setter
@MappedSuperclass
public abstract class BaseModel<D extends BaseDto> implements Serializable {

    /**
     * With IDENTITY the database assigns the id on insert, so it stays null on a new entity until
     * the row is written.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Copies this entity's properties onto the dto, leaving out the dto's properties marked with
     * {@link cn.soldetro.sth.infrastructure.util.modemapper.SkipMapperEnable}.
     */
    public void toDto(D dto) {
        // Mapping into the caller's instance rather than a new one lets the caller choose the
        // concrete DTO subclass.
        SkipModelMapper.getModelMapper().map(this, dto);
    }
}
