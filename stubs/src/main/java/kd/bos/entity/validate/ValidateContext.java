// Stand-in for the platform's kd.bos.entity.validate.ValidateContext: the entity type of an operation's bills. It
// also keeps, for the operation, the validators' messages and the bills that failed.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateContext {
    private final MainEntityType billEntityType;
    private final List<OperateErrorInfo> messages = new ArrayList<>();
    private final Set<ExtendedDataEntity> failed = new HashSet<>();

    public ValidateContext(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public MainEntityType getBillEntityType() {
        return billEntityType;
    }

    void addMessage(ExtendedDataEntity data, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setMessage(message);
        info.setLevel(level);
        info.setPkValue(data.getDataEntity().getPkValue());
        messages.add(info);
        if (level != ErrorLevel.Warning) {
            failed.add(data);
        }
    }

    public List<OperateErrorInfo> getMessages() {
        return messages;
    }

    public boolean isFailed(ExtendedDataEntity data) {
        return failed.contains(data);
    }
}
