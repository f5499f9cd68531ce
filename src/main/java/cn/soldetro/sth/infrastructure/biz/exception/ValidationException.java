package cn.soldetro.sth.infrastructure.biz.exception;

import cn.soldetro.sth.infrastructure.util.SthCollectionUtils;

import java.io.Serializable;
import java.util.List;

/**
 * <pre>
 * {@link ValidationException} is data validation exception
 * 
 * </pre>
 * 
 *
 */
public class ValidationException extends RuntimeException implements Serializable {

    public static final String VALIDATION_ERROR_SPLIT = ";";

    public ValidationException() {
        super("Validation failed");
    }

    /**
     *<pre>
     * Constructor of {@link ValidationException} whose message joins the given errors, each followed by ";"
     * 
     *</pre>
     * 
     */
    public ValidationException(List<String> errors) {
        super(getErrorMessage(errors));
    }

    private static String getErrorMessage(List<String> errors) {

        StringBuffer errorMsg = new StringBuffer();
        // A null or empty list gives an empty message, not the default "Validation failed".
        if (!SthCollectionUtils.isEmpty(errors)) {
            for (String error : errors) {
                // Every error, including the last, is followed by the separator, e.g. ["a","b"]
                // gives "a;b;".
                errorMsg.append(error).append(VALIDATION_ERROR_SPLIT);
            }
        }

        return errorMsg.toString();

    }
}
