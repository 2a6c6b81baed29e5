// Stand-in for the platform's kd.bos.dataentity.metadata.IDataEntityType: the type of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    IDataEntityProperty findProperty(String name);
}
