// Stand-in for the platform's kd.bos.entity.plugin.args.BeginOperationTransactionArgs: the operation key and the
// bills that passed validation, the same objects the operation then stores.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
