// Stand-in for the sibling module's kd.mpscmm.msbd.common.utils.MetadataUtils: questions on entity metadata.
package kd.mpscmm.msbd.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class MetadataUtils {
    /** True when the object's entity declares the property, on its header or an entry. */
    public static boolean checkProperty(DynamicObject obj, String property) {
        return obj.getDynamicObjectType().findProperty(property) != null;
    }
}
