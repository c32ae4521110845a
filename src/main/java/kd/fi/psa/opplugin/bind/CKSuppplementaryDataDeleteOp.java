/*
 * Delete plug-in for supplementary data that writes offsetting summary rows for CK models. It
 * loads every selected field of the model and adds the delete validator. Inside the transaction it
 * builds a row for each record, like the save path's but without a time column, runs negateRowX
 * with the period's calculation and batch-inserts those rows with the insert-sum SQL. The
 * inherited lock is taken before the transaction and released after it.
 */
package kd.fi.psa.opplugin.bind;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.fi.psa.business.base.algox.XSQLBuilder;
import kd.fi.psa.business.base.datasync.exec.data.DataExecCalculate;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.util.DataSyncBusinessServiceHelper;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.opplugin.bind.validator.SupplementaryDataDeleteValidator;

public class CKSuppplementaryDataDeleteOp extends AbstractSupplementaryDataOp {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		DataSyncModel syncModel = getDataSyncModel();
		List<String> fieldList = syncModel.getSelectFieldList();
		// All model fields are requested so that the rows built in beginOperationTransaction can
		// read them from the entities.
		e.getFieldKeys().addAll(fieldList);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		try {
			e.addValidator(new SupplementaryDataDeleteValidator());
		} catch (Exception ex) {
			FAFUtils.throwEx(ex);
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		try {
			DataSyncModel syncModel = getDataSyncModel();
			if (syncModel.isCK()) {
				RowMeta rowMeta = ORM.create().createRowMeta(syncModel.getEntitynumber(), syncModel.getSelectFields());

				DynamicObject[] entities = e.getDataEntities();
				List<Object[]> datamap = new ArrayList<>(entities.length);
				List<String> selectFieldList = syncModel.getSelectFieldList();

				long[] longs = DB.genGlobalLongIds(entities.length);
				for (int pos = 0; pos < entities.length; pos++) {
					DynamicObject entity = entities[pos];

					// The array matches rowMeta exactly, one slot per selected field with no
					// trailing time slot; slot 0 gets a new global id in place of the entity's
					// first field.
					Object[] objs = new Object[selectFieldList.size()];
					objs[0] = longs[pos];
					for (int i = 1; i < selectFieldList.size(); i++) {
						Object object = entity.get(selectFieldList.get(i));
						if (object instanceof DynamicObject) {
							objs[i] = ((DynamicObject) object).getPkValue();
						} else {
							objs[i] = object;
						}
					}
					RowX rowX = new RowX(objs);

					Object periodObj = entities[pos].get(syncModel.getPeriodNumber());
					DataExecCalculate dataExecCalculate = syncModel.buildDataExecCalculate(periodObj);
					dataExecCalculate.generateIndex(rowMeta);
					// negateRowX is used where the save path uses calcRowX, so this row is the
					// delete-side counterpart of the row inserted on save.
					DataSyncBusinessServiceHelper.negateRowX(rowX, dataExecCalculate);
					datamap.add(rowX.values());
				}

				XSQLBuilder xsqlBuilder = syncModel.buildXSQLBuilderInsertSum(rowMeta);
				DB.executeBatch(DBRoute.of(xsqlBuilder.getRouteKey()), xsqlBuilder.toSQL(), datamap);
			}
		} catch (Exception ex) {
			FAFUtils.throwEx(ex);
		}
	}
}
