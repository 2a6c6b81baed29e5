// Stand-in for the platform's kd.bos.entity.datamodel.IDataModel: the data of an open form. A field of an entry is
// read and set on a row (without a row index: the entry's current row); setValue fires propertyChanged when the
// value changes, unless inside beginInit/endInit.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    int createNewEntryRow(String entry);

    int[] batchCreateNewEntryRow(String entry, int count);

    void deleteEntryData(String entry);

    DynamicObjectCollection getEntryEntity(String entry);

    DynamicObject getEntryRowEntity(String entry, int row);

    int getEntryCurrentRowIndex(String entry);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    void beginInit();

    void endInit();
}
