// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The value of a multi-select reference: rows whose "fbasedataid" is the referenced object. */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
	public MulBasedataDynamicObjectCollection(DynamicObjectType itemType) {
		super(itemType);
	}
}
