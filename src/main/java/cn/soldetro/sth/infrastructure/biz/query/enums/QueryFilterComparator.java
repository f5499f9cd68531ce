package cn.soldetro.sth.infrastructure.biz.query.enums;

/**
 * 条件类型
 * 
 */
public enum QueryFilterComparator {

    EQ("eq"), // 关联关系"=="
    NE("ne"), // 关联关系"!="
    GT("gt"), // 关联关系">"

    LT("lt"), // 关联关系"<"
    GOE("goe"), // 关联关系">="
    LOE("loe"), // 关联关系"<="

    NOT_LIKE("notLike"), // 关联关系"not like"
    LIKE("like"), // 关联关系"like"
    IN("in"), // 关联关系"in"
    IS_NULL("isNull"), // 关联关系"is null"
    IS_NOT_NULL("isNotNull"), // 关联关系"is not null"
    IS_EMPTY("isEmpty"), // 关联关系"is empty"
    IS_NOT_EMPTY("isNotEmpty") // 关联关系"is not empty"
    ;

    private String comparator;

    /**
     * The string code is what getComparator returns. Changing it changes the code callers see,
     * while the enum constant name stays the same.
     */
    QueryFilterComparator(String comparator) {
        this.comparator = comparator;
    }

    public String getComparator() {
        return this.comparator;
    }

}
