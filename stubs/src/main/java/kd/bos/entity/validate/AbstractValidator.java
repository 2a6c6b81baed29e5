// Stand-in for the platform's kd.bos.entity.validate.AbstractValidator: a check bound to an operation of an entity.
// kd.bos.servicehelper.operation.OperationServiceHelper drives it (see there for the order of calls); messages go
// to the validate context, and addMessage without a level means ErrorLevel.Error.
package kd.bos.entity.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private Map<String, Object> validation = new HashMap<>();
    private ValidateContext validateContext;

    /** Host side: hands the validator its context and bills before validate(). */
    public void initialize(ValidateContext context, ExtendedDataEntity[] dataEntities) {
        this.validateContext = context;
        this.dataEntities = dataEntities;
    }

    /** The fields the validator reads; a new set to add to. */
    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** The validator's settings from metadata: "customparameter" holds its custom parameter text. */
    public Map<String, Object> getValidation() {
        return validation;
    }

    public void setValidation(Map<String, Object> validation) {
        this.validation = validation;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void addMessage(ExtendedDataEntity data, String message) {
        addMessage(data, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity data, String message, ErrorLevel level) {
        validateContext.addMessage(data, message, level);
    }

    public void addErrorMessage(ExtendedDataEntity data, String message) {
        addMessage(data, message, ErrorLevel.Error);
    }
}
