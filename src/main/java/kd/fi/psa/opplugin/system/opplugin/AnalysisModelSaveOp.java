/*
 * Saves a single analysis model. It registers AnalysisModelSaveValidator, takes the model save
 * lock before the transaction, and rejects duplicate dimension or measure numbers at the end of
 * the transaction by reloading the stored model. After the transaction, it applies the table
 * changes. If there were changes, it hands syncModel to ModelSaveRecyleCheckTask; otherwise it
 * releases the lock, as the rollback does when the transaction fails. The calls run in the order
 * beforeExecute, endOperationTransaction, afterExecute, and the syncModel field links the first
 * and last.
 */
package kd.fi.psa.opplugin.system.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.bservice.lock.ModelLockType;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.helper.FAFAnalysisModelHelper;

public class AnalysisModelSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Set in beforeExecuteOperationTransaction and read in afterExecuteOperationTransaction, so it
     * is state held by this plugin instance.
     */
    private DataSyncModel syncModel;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AnalysisModelSaveValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            try {
                checkEntryDuplication(dataEntity);
            } catch (Exception exception) {
                // Any failure, including a duplicate, is rethrown as a business exception inside
                // the transaction, which fails the save.
                throw new KDBizException(exception.getMessage());
            }
        }
    }

    private void checkEntryDuplication(DynamicObject dataEntity) {
        // 维度编号和度量编号
        long modelId = dataEntity.getLong("id");
        // An id of 0 means no stored model to reload, so the check is skipped; otherwise the rows
        // are reloaded by id, so the check sees what was written rather than the incoming entity.
        if (modelId != 0L) {
            DynamicObject anaModelDy = FAFAnalysisModelHelper.loadAnalysisModel(modelId);
            checkEntry(anaModelDy, "dimension_entry", "dimension", ResManager.loadKDString("维度", "FAFAnalysisModelSaveOp_1", "fi-psa-opplugin"));
            checkEntry(anaModelDy, "measure_entry", "measure", ResManager.loadKDString("度量", "FAFAnalysisModelSaveOp_2", "fi-psa-opplugin"));
        }
    }

    private void checkEntry(DynamicObject anaModelDY, String entryFieldNumber, String fieldNumber, String entryName) {
        // Groups the entry rows by the number of their referenced dimension or measure. For
        // example, rows numbered A, B, A give A mapped to two rows and B to one.
        Map<String, List<DynamicObject>> entryGroupByNumber = anaModelDY.getDynamicObjectCollection(entryFieldNumber).stream()
                .collect(Collectors.groupingBy(entryRow -> entryRow.getDynamicObject(fieldNumber).getString("number")));
        List<String> duplicateNumbers = new ArrayList<>(2);
        for (Map.Entry<String, List<DynamicObject>> entry : entryGroupByNumber.entrySet()) {
            List<DynamicObject> dynamicObjects = entry.getValue();
            // Groups from groupingBy are never empty, so a size above one is what marks a
            // duplicate.
            if (!CollectionUtils.isEmpty(dynamicObjects) && dynamicObjects.size() > 1) {
                duplicateNumbers.add(entry.getKey());
            }
        }
        // All duplicate numbers are reported in one message, joined with commas, for example
        // "A,C", after the localized entry name.
        if (!CollectionUtils.isEmpty(duplicateNumbers)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%1$s编号为“%2$s”的数据已存在。", "FAFAnalysisModelSaveOp_0", "fi-psa-opplugin"), entryName, String.join(",", duplicateNumbers))
            );
        }
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		// Only a single entity is supported; more than one throws before any lock is taken.
		if (entities.length == 1) {
		    syncModel = BusinessDynamicObjectFactory.createDataSyncModel(entities[0]);
		    // The lock is held across the transaction and is not released in this method.
		    syncModel.tryLock(ModelLockType.LOCK_SAVE_MODEL);
		} else {
			throw new KDBizException("not support save multi object.");
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] entities = e.getDataEntities();
		// Runs only when a lock was taken in beforeExecuteOperationTransaction for a single
		// entity.
		if (entities.length == 1 && syncModel != null) {
			ModelBusinessDynamic modeldesigner = syncModel.getModeldesigner();
			
			try {
				// When saveTableChange reports changes, the lock is not released here; syncModel,
				// still locked, is passed to the background task.
				if(modeldesigner.saveTableChange()) {
					ThreadPools.executeOnce("faf-recyle", new ModelSaveRecyleCheckTask(syncModel));
				}else {
					syncModel.unLock(ModelLockType.LOCK_SAVE_MODEL);
				}
			} catch (Exception ex) {
				    syncModel.unLock(ModelLockType.LOCK_SAVE_MODEL);
					FAFUtils.throwEx(ex);
				
			}
			
		}
	}

	@Override
	public void rollbackOperation(RollbackOperationArgs e) {
		super.rollbackOperation(e);
		// The after-step does not run for a failed transaction, so the save lock is released here.
		if (syncModel != null) {
			syncModel.unLock(ModelLockType.LOCK_SAVE_MODEL);
		}
	}
}
