// Stand-in for the platform's kd.bos.servicehelper.MetadataServiceHelper: entity types read from metadata files.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.stub.Meta;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.type(number);
    }
}
