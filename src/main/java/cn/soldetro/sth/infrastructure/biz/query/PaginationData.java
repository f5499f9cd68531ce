package cn.soldetro.sth.infrastructure.biz.query;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

/**
 * <pre>
 * The {@link PaginationData} provides the pagination information of a query, including current page, page size, etc.
 * </pre>
 *
 */
@Data
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class PaginationData implements Serializable {

    /**
     * Fields are package-private. Lombok adds the accessors, and JAXB reads the fields directly.
     */
    int currentPage;
    int currentPageSize;
    int pageSize;
    int totalPages;
    long totalSize;
}
