// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** After the transaction was rolled back because of an error. */
public class RollbackOperationArgs {
	private final DynamicObject[] dataEntitys;

	public RollbackOperationArgs(DynamicObject[] dataEntitys) {
		this.dataEntitys = dataEntitys;
	}

	public DynamicObject[] getDataEntitys() {
		return dataEntitys;
	}
}
