// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the entity number and its
// declared properties. A type read from no metadata file is schemaless: it declares nothing and takes any property.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private DynamicObjectType parent;
    private LocaleString displayName;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    /** The property declared on this level, or null. */
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    /** A property of this level or of any entry below it. */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (DynamicProperty c : properties.values()) {
            if (c.isCollection() && "entry".equals(c.getKind())) {
                IDataEntityProperty found = c.getItemType().findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
