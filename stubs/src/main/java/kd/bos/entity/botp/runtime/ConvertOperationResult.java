// Stand-in for the platform's kd.bos.entity.botp.runtime.ConvertOperationResult: the unsaved target bills of a
// push, or why it made none.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private boolean success;
    private String message;
    private final List<DynamicObject> targets = new ArrayList<>();

    public ConvertOperationResult(boolean success, String message, List<DynamicObject> targets) {
        this.success = success;
        this.message = message;
        this.targets.addAll(targets);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }
}
