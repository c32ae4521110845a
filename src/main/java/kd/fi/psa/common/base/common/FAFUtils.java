/*
 * Small exception helpers shared by the plug-ins: every failure reaches the platform as a
 * business exception that keeps the original message.
 */
package kd.fi.psa.common.base.common;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class FAFUtils {

    /**
     * Returns the business exception for ex: a KDBizException as it is, anything else wrapped
     * with its message and cause.
     */
    public static KDBizException bizExption(Exception ex) {
        if (ex instanceof KDBizException) {
            return (KDBizException) ex;
        }
        return new KDBizException(ex, new ErrorCode("", ex.getMessage()));
    }

    /** Always throws the business exception of ex. */
    public static void throwEx(Exception ex) {
        throw bizExption(ex);
    }

    /** The prefix followed by the message of ex, ending in a full stop. */
    public static String endStopSymbol(String prefix, Exception ex) {
        String message = prefix + (ex.getMessage() == null ? "" : ex.getMessage());
        return message.endsWith("。") || message.endsWith(".") ? message : message + "。";
    }
}
