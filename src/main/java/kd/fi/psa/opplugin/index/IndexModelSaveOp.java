/*
 * Saves one index model at a time under a save lock. Validation is added first, the lock is taken
 * before the transaction, and table changes are applied and the lock released after it, or on
 * rollback when the transaction fails. The indexModel field carries the wrapped entity from the
 * before-step to the after-step, so both hooks must run on the same instance and in that order.
 */
package kd.fi.psa.opplugin.index;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.bservice.lock.IndexModelLockType;
import kd.fi.psa.business.base.designer.model.IndexModelBusinessDynamic;
import kd.fi.psa.common.base.common.FAFUtils;

public class IndexModelSaveOp extends AbstractOperationServicePlugIn {

    private IndexModelBusinessDynamic indexModel;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        IndexModelSaveValidator validator = new IndexModelSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // Only a single entity is accepted; any other count, including zero, reaches the exception
        // below before a lock is taken.
        if (entities.length == 1) {
            this.indexModel = IndexModelBusinessDynamic.create(entities[0]);
            this.indexModel.tryLock(IndexModelLockType.LOCK_SAVE_MODEL);
            return;
        }
        throw new KDBizException("not support save multi object.");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // A null indexModel means the before-step never set it, so neither a table change nor an
        // unlock is attempted.
        if (entities.length == 1 && this.indexModel != null) {
            try {
                this.indexModel.saveTableChange();
            } catch (Exception ex) {
                FAFUtils.throwEx(ex);
            } finally {
                // Runs even when saveTableChange fails, so once the after-step gets this far the
                // save lock is released.
                this.indexModel.unLock();
            }
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        // The after-step does not run for a failed transaction, so the save lock is released here.
        if (this.indexModel != null) {
            this.indexModel.unLock();
        }
    }

}
