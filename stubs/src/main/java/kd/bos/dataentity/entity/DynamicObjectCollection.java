// Stand-in for the platform's kd.bos.dataentity.entity.DynamicObjectCollection: a list of rows of one type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Meta;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType type;
    private transient DynamicObject parent;

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = (DynamicObject) parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** A new row at the end, with its seq (where the row type declares one) and its fields' default values. */
    public DynamicObject addNew() {
        DynamicObject row = Meta.create(type == null ? new DynamicObjectType("row") : type);
        add(row);
        if (row.getDynamicObjectType().getProperty("seq") != null) {
            row.set("seq", size());
        }
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }
}
