// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A plain property of a dynamic type (simple value or reference); its type is the class of the first value set. */
public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private Class<?> propertyType;

	public DynamicProperty(String name) {
		this.name = name;
	}

	public Class<?> getPropertyType() {
		return propertyType;
	}

	void setPropertyType(Class<?> propertyType) {
		this.propertyType = propertyType;
	}

	@Override
	public String getName() {
		return name;
	}
}
