// Stand-in for the platform's kd.bos.entity.ExtendedDataEntitySet: the data entities of a push, by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byKey.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
