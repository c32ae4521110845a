/*
 * Save plug-in for supplementary data that, before the transaction, copies each record's
 * createtime into createstamp as epoch milliseconds, using the current time when createtime is
 * empty.
 */
package kd.fi.psa.opplugin.bind;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class SupplementaryDataSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			Date date = dataEntity.getDate("createtime");
			if (date == null) {
				date = new Date();
			}
			dataEntity.set("createstamp", date.getTime());
		}
	}
}
