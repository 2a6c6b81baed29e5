// Stand-in for the platform's kd.bos.exception.KDBizException: a business error with the message the user sees.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
