// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** After the commit. */
public class AfterOperationArgs {
	private final DynamicObject[] dataEntities;

	public AfterOperationArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
