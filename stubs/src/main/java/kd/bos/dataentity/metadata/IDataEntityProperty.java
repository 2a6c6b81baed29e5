// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityProperty: one property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();
}
