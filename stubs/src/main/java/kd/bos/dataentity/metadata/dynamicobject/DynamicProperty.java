// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a property with its kind
// as read from metadata (text, date, boolean, integer, decimal, qty, combo, basedata, mulbasedata, entry).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private final String refEntity;
    private final DynamicObjectType parent;
    private DynamicObjectType itemType;
    private Object defaultValue;

    public DynamicProperty(String name, String kind, String refEntity, DynamicObjectType parent) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    /** The kind of the field as written in metadata. */
    public String getKind() {
        return kind;
    }

    /** The entity a basedata or mulbasedata field refers to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry or a mulbasedata field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** The value a new object or entry row starts with, as metadata gives it; null for none. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isCollection() {
        return itemType != null;
    }

    /** The value a stored field has when nothing was set: 0, false or an empty reference id. */
    public Object getStoredDefault() {
        switch (kind) {
            case "decimal":
            case "qty":
                return BigDecimal.ZERO;
            case "integer":
                return 0;
            case "boolean":
                return Boolean.FALSE;
            case "basedata":
                return 0L;
            default:
                return null;
        }
    }
}
