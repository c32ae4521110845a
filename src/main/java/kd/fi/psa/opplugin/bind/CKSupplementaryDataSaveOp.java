/*
 * Save plug-in for supplementary data that stamps a numeric creation time before saving and, for
 * models flagged as CK, writes one summary row per saved record at the end of the transaction.
 * Each row copies the model's selected fields, puts a fresh global id first and the current time
 * last, runs the period's calculation and is batch-inserted with the model's insert-sum SQL. On
 * rollback the records that this save created are deleted; records stored before it stay.
 */
package kd.fi.psa.opplugin.bind;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.psa.business.base.algox.XSQLBuilder;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataExecCalculate;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.util.DataSyncBusinessServiceHelper;
import kd.fi.psa.business.base.designer.ModelBusinessServiceHelper;

public class CKSupplementaryDataSaveOp extends AbstractOperationServicePlugIn {
	private final List<DynamicObject> newEntities = new ArrayList<>();

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			Date date = dataEntity.getDate("createtime");
			// A record without createtime is stamped with the current time, so createstamp is
			// always set, in epoch milliseconds.
			if (date == null) {
				date = new Date();
			}
			dataEntity.set("createstamp", date.getTime());
			if (!dataEntity.getDataEntityState().getFromDatabase()) {
				newEntities.add(dataEntity);
			}
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

		String entityTypeName = this.billEntityType.getName();
		Long modelId = ModelBusinessServiceHelper.queryModelIdByFormId(entityTypeName);
		DataSyncModel syncModel = BusinessDynamicObjectFactory.createDataSyncModel(modelId);

		// Non-CK models skip all of the summary work.
		if (syncModel.isCK()) {
			String selectFields = syncModel.getSelectFields();
			// createtime is appended so the row layout matches the arrays built below, whose last
			// slot holds a date.
			RowMeta rowMeta = ORM.create().createRowMeta(syncModel.getEntitynumber(), selectFields + ",createtime");

			DynamicObject[] entities = e.getDataEntities();
			List<Object[]> datamap = new ArrayList<>(entities.length);
			List<String> selectFieldList = syncModel.getSelectFieldList();

			long[] longs = DB.genGlobalLongIds(entities.length);
			for (int pos = 0; pos < entities.length; pos++) {
				DynamicObject entity = entities[pos];

				// One slot per selected field plus one for the time, so 4 selected fields give an
				// array of 5; slot 0 takes a new global id, and the first selected field is never
				// read from the entity.
				Object[] objs = new Object[selectFieldList.size() + 1];
				objs[0] = longs[pos];
				for (int i = 1; i < selectFieldList.size(); i++) {
					Object object = entity.get(selectFieldList.get(i));
					// Reference fields are stored by their primary key, not as objects.
					if (object instanceof DynamicObject) {
						objs[i] = ((DynamicObject) object).getPkValue();
					} else {
						objs[i] = object;
					}
				}
				objs[objs.length - 1] = new Date();
				RowX rowX = new RowX(objs);

				// The calculation is built for each record's own period and indexed against
				// rowMeta before calcRowX fills the row.
				Object periodObj = entities[pos].get(syncModel.getPeriodNumber());
				DataExecCalculate dataExecCalculate = syncModel.buildDataExecCalculate(periodObj);
				dataExecCalculate.generateIndex(rowMeta);
				DataSyncBusinessServiceHelper.calcRowX(rowX, dataExecCalculate);
				datamap.add(rowX.values());
			}

			XSQLBuilder xsqlBuilder = syncModel.buildXSQLBuilderInsertSum(rowMeta);
			DB.executeBatch(DBRoute.of(xsqlBuilder.getRouteKey()), xsqlBuilder.toSQL(), datamap);
		}
	}

	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		super.rollbackOperation(e);

		DeleteServiceHelper.delete(this.billEntityType, newEntities.toArray(new DynamicObject[0]));
	}
}
