// Stand-in for the platform's kd.bos.entity.datamodel.IRefrencedataProvider (name as the platform spells it).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IRefrencedataProvider {
    void fillReferenceData(Object[] dataEntities, IDataEntityType dataType);
}
