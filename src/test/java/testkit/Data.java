package testkit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds and stores test data through the stand-in platform. */
public final class Data {
    private Data() {
    }

    /** A new object of the entity with the given field/value pairs. */
    public static DynamicObject make(String entity, Object... kv) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), kv);
    }

    /** Makes and stores an object; its id is set. */
    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = make(entity, kv);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Stores an object made or changed before; gives it back. */
    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** Adds an entry row with the given field/value pairs. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... kv) {
        return fill(parent.getDynamicObjectCollection(entry).addNew(), kv);
    }

    public static DynamicObject fill(DynamicObject obj, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    public static long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }
}
