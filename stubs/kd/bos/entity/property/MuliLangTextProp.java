// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MuliLangTextProp extends DynamicProperty {
	public MuliLangTextProp(String name) {
		super(name);
	}
}
