/*
 * Serializable base for every DTO, holding the id that entity-to-DTO copies carry across.
 */
package cn.soldetro.sth.infrastructure.biz;

import java.io.Serializable;

import lombok.Data;

/**
 * Basic data transfer object, filled from a {@link BaseModel} by {@link BaseModel#toDto(BaseDto)}
 */
@Data
public class BaseDto implements Serializable {

    private Long id;
}
