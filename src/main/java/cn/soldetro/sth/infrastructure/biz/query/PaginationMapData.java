/*
 * Builds a result page whose rows are property maps: formatFrom takes the paging numbers from a
 * Spring Data page, then attaches the rows.
 */
package cn.soldetro.sth.infrastructure.biz.query;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.springframework.data.domain.Page;

/**
 * A page of query results in {@link Map} format.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class PaginationMapData extends PaginationData {

    List<Map<String, Object>> rows;

    public static PaginationMapData formatFrom(Page<?> page, List<Map<String, Object>> rows) {
        PaginationMapData data = new PaginationMapData();
        data.fillFrom(page);
        // Rows come from the caller rather than page.getContent(), so they can already be maps.
        data.rows = rows;
        return data;
    }
}
