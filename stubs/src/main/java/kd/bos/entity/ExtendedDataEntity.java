// Stand-in for the platform's kd.bos.entity.ExtendedDataEntity: a data entity with its place in a batch.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }
}
