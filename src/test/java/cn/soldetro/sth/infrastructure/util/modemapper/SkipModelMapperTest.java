/*
 * Checks which properties SkipModelMapper leaves unset. A marked field or setter is skipped for
 * every source, a mark that names a class is skipped only when mapping from that class, and a
 * subclass inherits its parent's marks. The first test shows that the entity-to-DTO conversion
 * honours the mark on OrderDto.remark.
 */
package cn.soldetro.sth.infrastructure.util.modemapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.soldetro.sth.infrastructure.example.Order;
import cn.soldetro.sth.infrastructure.example.OrderDto;

import lombok.Data;

import org.junit.Test;

public class SkipModelMapperTest {

    @Data
    public static class Source {
        private String name;
        private String note;
        private String code;
    }

    /**
     * Same properties as Source but a separate class, so the class-limited mark does not apply to
     * it.
     */
    @Data
    public static class OtherSource {
        private String name;
        private String note;
        private String code;
    }

    @Data
    public static class Target {
        private String name;
        @SkipMapperEnable(Source.class)
        private String note;
        private String code;

        /**
         * Marking the setter instead of the field also skips the property; Lombok keeps this
         * explicit setter and generates none of its own.
         */
        @SkipMapperEnable
        public void setName(String name) {
            this.name = name;
        }
    }

    public static class ChildTarget extends Target {
    }

    @Test
    public void toDtoLeavesMarkedPropertiesUnset() {
        Order order = new Order();
        order.setCode("PO-1");
        order.setRemark("internal");
        OrderDto dto = new OrderDto();

        // toDto fills the given DTO in place: code is copied, and remark stays null although the
        // entity has one.
        order.toDto(dto);

        assertEquals("PO-1", dto.getCode());
        assertNull(dto.getRemark());
    }

    @Test
    public void setterMarkedAndClassLimitedSkips() {
        Source source = new Source();
        source.setName("n");
        source.setNote("t");
        source.setCode("c");
        // Trace from Source: name is skipped by its setter mark, note is skipped because its mark
        // names Source, and code is copied.
        Target fromSource = SkipModelMapper.getModelMapper().map(source, Target.class);
        assertNull(fromSource.getName());
        assertNull(fromSource.getNote());
        assertEquals("c", fromSource.getCode());

        OtherSource other = new OtherSource();
        other.setName("n");
        other.setNote("t");
        other.setCode("c");
        // From OtherSource only name is skipped; note is copied because its mark is limited to
        // Source.
        Target fromOther = SkipModelMapper.getModelMapper().map(other, Target.class);
        assertNull(fromOther.getName());
        assertEquals("t", fromOther.getNote());
        assertEquals("c", fromOther.getCode());

        // a field marked in the superclass is skipped too
        assertNull(SkipModelMapper.getModelMapper().map(source, ChildTarget.class).getNote());
    }
}
