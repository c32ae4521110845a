// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
}
