// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** At the end of the transaction, after the operation's own work. */
public class EndOperationTransactionArgs {
	private final DynamicObject[] dataEntities;

	public EndOperationTransactionArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}
}
