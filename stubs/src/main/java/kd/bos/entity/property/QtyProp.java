// Stand-in for the platform's kd.bos.entity.property.QtyProp: a quantity field with its range.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QtyProp extends DynamicProperty {
    /**
     * Fixed here; the platform reads each field's range from metadata.
     */
    private static final BigDecimal LIMIT = new BigDecimal("9999999999999.9999999999");

    public QtyProp(String name, DynamicObjectType parent) {
        super(name, "qty", null, parent);
    }

    public BigDecimal getMax() {
        return LIMIT;
    }

    public BigDecimal getMin() {
        return LIMIT.negate();
    }
}
