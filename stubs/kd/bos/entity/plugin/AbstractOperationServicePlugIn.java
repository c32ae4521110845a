// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

/**
 * Base of an operation plug-in. The operation runner calls the events in this order; each event of
 * the base class is a hook that does nothing, for plug-ins to override.
 */
public abstract class AbstractOperationServicePlugIn {
	/** The type of the entity operated on; its getName() is the entity number. */
	protected DynamicObjectType billEntityType;
	protected OperateOption operateOption;
	private OperationResult operationResult;

	/** Hands the plug-in its entity type, option and result (stand-in: called by the operation runner). */
	public void initialize(DynamicObjectType billEntityType, OperateOption operateOption, OperationResult operationResult) {
		this.billEntityType = billEntityType;
		this.operateOption = operateOption;
		this.operationResult = operationResult;
	}

	public OperateOption getOption() {
		return operateOption;
	}

	public OperationResult getOperationResult() {
		return operationResult;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}

	public void rollbackOperation(RollbackOperationArgs e) {
	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}
}
