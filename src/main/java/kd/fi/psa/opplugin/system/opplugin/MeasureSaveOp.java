/*
 * Hooks the measure save operation. It registers a MeasureSaveValidator tagged with the operated
 * entity's name, and before the transaction it fills in a default precision on each data package.
 */
package kd.fi.psa.opplugin.system.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.psa.opplugin.system.validate.MeasureSaveValidator;

/**
 * 度量保存
 */
public class MeasureSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        MeasureSaveValidator validator = new MeasureSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Object precision = dataEntity.get("precision");
            // Only a missing value is replaced, so an explicit 0 is kept; a record saved with no
            // precision ends up with 2.
            if (precision == null) {
                dataEntity.set("precision", 2);
            }
        }
    }
}
