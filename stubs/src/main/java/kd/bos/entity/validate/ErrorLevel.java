// Stand-in for the platform's kd.bos.entity.validate.ErrorLevel: how bad a validator's message is. A bill with an
// Error message is left out of the operation; a Warning lets it pass.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, Warning
}
