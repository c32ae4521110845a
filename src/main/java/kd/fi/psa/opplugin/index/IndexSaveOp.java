/*
 * Adds index save validation and keeps a null precision out of the save transaction. A missing
 * precision is set to FAFIndexConstants.EMPTY_PRECISION before the transaction and turned back
 * into null afterwards, so the entities handed on after the save show the field as unset again.
 */
package kd.fi.psa.opplugin.index;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.psa.common.base.fas.FAFIndexConstants;

public class IndexSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        IndexSaveValidator validator = new IndexSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Object precision = dataEntity.get("precision");
            if (precision == null) {
                dataEntity.set("precision", FAFIndexConstants.EMPTY_PRECISION);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Object precision = dataEntity.get("precision");
            // Any entity whose precision equals EMPTY_PRECISION becomes null here, including one
            // where that value was set directly rather than filled in by the before-step.
            if (FAFIndexConstants.EMPTY_PRECISION.equals(precision)) {
                dataEntity.set("precision", null);
            }
        }
    }

}
