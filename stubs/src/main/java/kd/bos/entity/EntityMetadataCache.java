// Stand-in for the platform's kd.bos.entity.EntityMetadataCache: entity types read from metadata files.
package kd.bos.entity;

import kd.bos.stub.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.type(number);
    }
}
