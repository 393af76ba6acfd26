// Stand-in for the framework's core module: the error raised by a logic script.
package com.af.v4.system.common.core.exception;

public class LogicException extends RuntimeException {
    private final String stack;

    public LogicException(String message, String stack, Throwable cause) {
        super(message, cause);
        this.stack = stack;
    }

    /**
     * The logic the error came from.
     */
    public String getStack() {
        return stack;
    }
}
