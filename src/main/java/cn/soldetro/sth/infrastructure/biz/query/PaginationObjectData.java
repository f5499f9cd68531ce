/*
 * Builds a result page whose rows are DTOs: formatFrom takes the paging numbers from a Spring Data
 * page through the inherited fillFrom, then attaches rows the caller converted.
 */
package cn.soldetro.sth.infrastructure.biz.query;

import cn.soldetro.sth.infrastructure.biz.BaseDto;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.data.domain.Page;

/**
 * A page of query results in {@link BaseDto} format.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PaginationObjectData extends PaginationData {

    List<BaseDto> rows;

    public static PaginationObjectData formatFrom(Page<?> page, List<BaseDto> rows) {
        PaginationObjectData data = new PaginationObjectData();
        data.fillFrom(page);
        data.rows = rows;
        return data;
    }
}
