/*
 * RuntimeException whose constructors also take a printf-style format and arguments, filled in
 * through String.format to build the message, optionally with a cause attached.
 */
package lmu.utils;

/** 
 * simply adopts string.format to the exception process
 *
 */
public class FRuntimeException extends RuntimeException {

    public FRuntimeException(String message) {
        super(message);
    }
    public FRuntimeException(String message, Exception e) {
        super(message, e);
    }
    public FRuntimeException(String format, Object... args) {
        super(String.format(format, args));
    }
    public FRuntimeException(String format, Exception e, Object... args) {
        super(String.format(format, args), e);
    }
}
