// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A data entity as validators see it. */
public class ExtendedDataEntity {
	private final DynamicObject dataEntity;

	public ExtendedDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public Object getValue(String name) {
		return dataEntity.get(name);
	}

	public void setValue(String name, Object value) {
		dataEntity.set(name, value);
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}
}
