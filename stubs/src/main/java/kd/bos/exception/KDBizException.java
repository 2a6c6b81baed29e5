// Stand-in for the platform's kd.bos.exception.KDBizException: a business error shown to the user as it is.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(String message) {
        super(message);
    }
}
