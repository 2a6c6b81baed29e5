// Stand-in for the platform's kd.bos.entity.operate.result.OperateErrorInfo: an error (or validation) message of an
// operation, about one bill.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String title;
    private String message;
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }
}
