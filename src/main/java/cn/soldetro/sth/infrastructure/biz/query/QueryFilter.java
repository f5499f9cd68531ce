/*
 * Holds the filter for one query field as a serializable bean. Each comparison operator (less or
 * greater, equality, contains and their negations) is a raw string or list of strings, and a null
 * field means that operator is not set. No parsing or validation happens here. The or flag is also
 * kept as a string, and isOr turns it into a boolean. Jackson is told to skip that getter, so only
 * the raw _or value is serialized.
 */
package cn.soldetro.sth.infrastructure.biz.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;

public class QueryFilter implements Serializable {
    
    public static final String EMPTY_VALUE = "__ept__";
    
    public static final String NOT_EMPTY_VALUE = "__nept__";
    
    public static final String OR_BETWEEN_FIELDS = "__or__";

    /** 小于 */
    private String lt;

    /** 大于 */
    private String gt;

    /** 小于等于 */
    private String loe;

    /** 大于等于 */
    private String goe;

    /** 相等 */
    private String eq;

    /** 不等于 */
    private String neq;

    /** 包含 */
    private String cnt;

    /** 不包含 */
    private String ncnt;

    /** 包含中任意一个 */
    private List<String> cnt_any;

    /** 不包含所有 */
    private List<String> ncnt_all;

    /** or */
    private String _or;
    
    /** 多个值的条件 */
    private List<String> _values;

    /** 不等于所有 */
    private List<String> neq_all;

    
    /**
     * 当前条件是一个 or 条件
     *
     * @return true if the current query filter is an or query condition.
     */
    @JsonIgnore
    public boolean isOr() {
        // The check is case-insensitive and null-tolerant: null, "yes" or "1" give false, while
        // "true" or "TRUE" give true.
        return "true".equalsIgnoreCase(this._or);
    }
    
    public String getLt() {
        return lt;
    }

    public String getGt() {
        return gt;
    }

    public String getLoe() {
        return loe;
    }

    public String getGoe() {
        return goe;
    }

    public String getEq() {
        return eq;
    }

    public String getNeq() {
        return neq;
    }

    public String getCnt() {
        return cnt;
    }

    public String getNcnt() {
        return ncnt;
    }

    public List<String> getCnt_any() {
        // The list getters return the stored list itself, not a copy, so a caller that changes it
        // also changes this filter.
        return cnt_any;
    }

    public List<String> getNcnt_all() {
        return ncnt_all;
    }

    public String get_or() {
        return _or;
    }


    public List<String> get_values() {
        return _values;
    }

    public List<String> getNeq_all() {
        return neq_all;
    }

    public void setLt(String lt) {
        this.lt = lt;
    }

    public void setGt(String gt) {
        this.gt = gt;
    }

    public void setLoe(String loe) {
        this.loe = loe;
    }

    public void setGoe(String goe) {
        this.goe = goe;
    }

    public void setEq(String eq) {
        this.eq = eq;
    }

    public void setNeq(String neq) {
        this.neq = neq;
    }

    public void setCnt(String cnt) {
        this.cnt = cnt;
    }

    public void setNcnt(String ncnt) {
        this.ncnt = ncnt;
    }

    public void setCnt_any(List<String> cnt_any) {
        this.cnt_any = cnt_any;
    }

    public void setNcnt_all(List<String> ncnt_all) {
        this.ncnt_all = ncnt_all;
    }

    public void set_or(String _or) {
        this._or = _or;
    }

    public void set_values(List<String> _values) {
        // The list setters store the given reference as is; null is accepted and means no values
        // for that operator.
        this._values = _values;
    }

    public void setNeq_all(List<String> neq_all) {
        this.neq_all = neq_all;
    }

    @Override
    public String toString() {
        // Builds the text through the getters, so null fields print as "null" and lists print
        // through their own toString.
        return "QueryFilter(lt=" + this.getLt() + ", gt=" + this.getGt() + ", loe=" + this.getLoe() + ", goe="
            + this.getGoe() + ", eq=" + this.getEq() + ", neq=" + this.getNeq() + ", cnt=" + this.getCnt() + ", ncnt="
            + this.getNcnt() + ", cnt_any=" + this.getCnt_any() + ", ncnt_all=" + this.getNcnt_all() + ", _or="
            + this.get_or() + ", _values=" + this.get_values() + ", neq_all=" + this.getNeq_all() + ")";
    }

}
