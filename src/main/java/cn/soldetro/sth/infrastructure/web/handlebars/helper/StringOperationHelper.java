/*
 * Block helper named stringOperation that compares its context with a right operand using a named
 * operator. It renders the main block when the test passes and the else block when it fails. Both
 * operands are compared as strings from String.valueOf, so the number 1 equals "1". A missing
 * operator or right operand, or an unknown operator, throws IllegalArgumentException.
 */
package cn.soldetro.sth.infrastructure.web.handlebars.helper;

import com.github.jknack.handlebars.Helper;
import com.github.jknack.handlebars.Options;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

/**
 * 字符串操作Helper,用于IF条件判断.
 *
 */
public class StringOperationHelper implements Helper<Object> {

    public static final String NAME = "stringOperation";

    public static final Helper INSTANCE = new StringOperationHelper();

    private static final Object UNKNOWN_PARAM = new Object();

    /**
     * 相等操作符
     */
    private static final String equalsOperator = "equals";

    /**
     * 不相等操作符
     */
    private static final String notEqualsOperator = "notEquals";

    /**
     * 忽略大小写相等操作符
     */
    private static final String equalsIgnoreCaseOperator = "equalsIgnoreCase";

    /**
     * 忽略大小写不相等操作符
     */
    private static final String notEqualsIgnoreCaseOperator = "notEqualsIgnoreCase";

    /**
     * 字符串匹配(正则表达式)操作符
     */
    private static final String matchOperator = "match";

    /**
     * 在指定逗号分隔的字符串中操作符
     */
    private static final String inOperator = "in";

    @Override
    public CharSequence apply(Object context, Options options) throws IOException {
        Object leftOperand = context;
        // A null or missing operator becomes UNKNOWN_PARAM and is rejected below.
        Object operatorParam = options.param(0, UNKNOWN_PARAM);
        // options.param turns a null value into the default, so a null right operand is read directly.
        Object rightOperand = options.params.length > 1 ? options.params[1] : UNKNOWN_PARAM;

        //缺少参数时抛出异常
        if (operatorParam == UNKNOWN_PARAM || rightOperand == UNKNOWN_PARAM) {
            throw new IllegalArgumentException("#stringOperation must have [leftOperand operator rightOperand] parameters.");
        }

        //leftOperand与rightOperand为null执行thenBlock
        if (context == null && rightOperand == null) {
            return options.fn();
        }

        // When only one side is null, no operator is applied, not even notEquals, and the else
        // block renders.
        if (context == null || rightOperand == null) {
            return options.inverse();
        }

        String leftStr = String.valueOf(leftOperand);
        String operator = String.valueOf(operatorParam);
        String rightStr = String.valueOf(rightOperand);

        boolean pass = false;
        if (equalsOperator.equals(operator)) {
            if (leftStr.equals(rightStr)) {
                pass = true;
            }
        } else if (notEqualsOperator.equals(operator)) {
            if (!leftStr.equals(rightStr)) {
                pass = true;
            }
        } else if (equalsIgnoreCaseOperator.equals(operator)) {
            if (leftStr.equalsIgnoreCase(rightStr)) {
                pass = true;
            }
        } else if (notEqualsIgnoreCaseOperator.equals(operator)) {
            if (!leftStr.equalsIgnoreCase(rightStr)) {
                pass = true;
            }
        } else if (matchOperator.equals(operator)) {
            // matches requires the whole left string to fit the regex: "ab" passes with "a.*" but
            // fails with "b".
            if (leftStr.matches(rightStr)) {
                pass = true;
            }
        } else if (inOperator.equals(operator)) {
            // Elements are not trimmed: "b" passes against "a,b,c" but fails against "a, b", whose
            // second element is " b".
            List<String> inStrList = Lists.newArrayList(rightStr.split(","));
            if (inStrList.contains(leftStr)) {
                pass = true;
            }
        } else {
            throw new IllegalArgumentException(operatorParam + " is unknown operator.");
        }

        if (pass) {
            return options.fn();
        }
        return options.inverse();
    }
}
