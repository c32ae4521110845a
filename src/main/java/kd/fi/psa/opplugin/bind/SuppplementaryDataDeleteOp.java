/*
 * Delete plug-in for supplementary data that collects the primary keys of the records being
 * deleted and, inside the transaction, has DataSyncDelete update the summary measures for them,
 * under the lock taken by the base class.
 */
package kd.fi.psa.opplugin.bind;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncDelete;
import kd.fi.psa.opplugin.bind.validator.SupplementaryDataDeleteValidator;

public class SuppplementaryDataDeleteOp extends AbstractSupplementaryDataOp {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new SupplementaryDataDeleteValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		DynamicObject[] dataEntities = e.getDataEntities();
		// A set is used, so a primary key repeated in the batch is passed only once.
		Set<Object> detailPkSet = new HashSet<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			detailPkSet.add(dataEntity.getPkValue());
		}

		// 重算
		String analysisModelIdStr = this.operateOption.getVariables().get("analysismodel");
		// The analysis model id comes as a string from the operation option variable
		// analysismodel; if it is missing, Long.parseLong throws and the delete fails.
		DataSyncDelete dataSyncDelete = new DataSyncDelete(Long.parseLong(analysisModelIdStr));
		dataSyncDelete.batchUpdateSummaryMeasure(detailPkSet);
	}
}
