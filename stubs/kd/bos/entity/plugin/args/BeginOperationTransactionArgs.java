// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** At the start of the transaction; a plug-in may cancel the operation, which rolls the transaction back. */
public class BeginOperationTransactionArgs {
	private final DynamicObject[] dataEntities;
	private boolean cancelOperation;

	public BeginOperationTransactionArgs(DynamicObject[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return dataEntities;
	}

	public boolean isCancelOperation() {
		return cancelOperation;
	}

	public void setCancelOperation(boolean cancelOperation) {
		this.cancelOperation = cancelOperation;
	}
}
