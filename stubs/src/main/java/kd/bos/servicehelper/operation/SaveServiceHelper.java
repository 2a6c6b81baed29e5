// Stand-in for the platform's kd.bos.servicehelper.operation.SaveServiceHelper: stores objects directly, with no
// operation and no validation; new headers and entry rows get their ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.save(dataEntities);
    }
}
