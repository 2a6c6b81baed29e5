// Stand-in for the platform's field map policy of a convert rule.
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

public class FieldMapPolicy {
    private final List<FieldMapItem> fieldMaps = new ArrayList<>();

    public List<FieldMapItem> getFieldMaps() {
        return fieldMaps;
    }
}
