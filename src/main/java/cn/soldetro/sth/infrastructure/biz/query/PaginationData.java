package cn.soldetro.sth.infrastructure.biz.query;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import lombok.Data;

import org.springframework.data.domain.Page;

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

    /**
     * Copies the page number, the rows on this page, the page size and the totals from the page.
     */
    void fillFrom(Page<?> page) {
        currentPage = page.getNumber();
        currentPageSize = page.getNumberOfElements();
        pageSize = page.getSize();
        totalPages = page.getTotalPages();
        totalSize = page.getTotalElements();
    }
}
