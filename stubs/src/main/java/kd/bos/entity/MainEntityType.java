// Stand-in for the platform's kd.bos.entity.MainEntityType: the header type of a bill or base data, read by
// kd.bos.stub.Meta from metadata/<number>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends EntityType {
    private String appId;
    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Every field of the header and of all entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collectFields(this, all);
        return all;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> all) {
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getKind())) {
                collectFields(p.getItemType(), all);
            } else {
                all.putIfAbsent(p.getName(), p);
            }
        }
    }

    /** The entry types by entry name, nested entries included. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(this, all);
        return all;
    }

    private static void collectEntities(DynamicObjectType type, Map<String, EntityType> all) {
        for (DynamicProperty p : type.getProperties()) {
            if ("entry".equals(p.getKind())) {
                all.put(p.getName(), (EntityType) p.getItemType());
                collectEntities(p.getItemType(), all);
            }
        }
    }
}
