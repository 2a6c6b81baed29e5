// Stand-in for the platform's kd.bos.servicehelper.operation.DeleteServiceHelper: removes stored objects directly.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject obj : Query.headers(entityName, filters)) {
            n += Store.delete(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return n;
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            n += Store.delete(type.getName(), pk) ? 1 : 0;
        }
        return n;
    }
}
