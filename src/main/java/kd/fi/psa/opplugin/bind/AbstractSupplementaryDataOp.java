/*
 * Base for supplementary-data operations that holds a model lock for the length of the operation
 * transaction. The data sync model is found from the form's entity name and cached, locked with
 * the supplementary-delete lock type before the transaction and unlocked after it, so subclasses
 * share one model instance with the lock.
 */
package kd.fi.psa.opplugin.bind;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;

public class AbstractSupplementaryDataOp extends AbstractOperationServicePlugIn {

	/**
	 * Built lazily on first use and then reused, so the lock and unlock calls act on the same
	 * model instance.
	 */
	private DataSyncModel syncModel;

	protected DataSyncModel getDataSyncModel() {
		// The model id is looked up by the bill entity's form number and then turned into a
		// DataSyncModel.
		if (this.syncModel == null) {
			String entityTypeName = this.billEntityType.getName();
			Long modelId = ModelBusinessServiceHelper.queryModelIdByFormId(entityTypeName);
			this.syncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelId);
		}
		return syncModel;
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DataSyncModel syncModel = getDataSyncModel();
		syncModel.tryLock(ModelLockType.LOCK_SUPPLEMENTARY_DELETE);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DataSyncModel syncModel = getDataSyncModel();
		syncModel.unLock(ModelLockType.LOCK_SUPPLEMENTARY_DELETE);
	}
}
