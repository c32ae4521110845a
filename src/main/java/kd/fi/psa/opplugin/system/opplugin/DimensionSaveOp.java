/*
 * Attaches DimensionSaveValidator, given the current bill's entity name, to the dimension save
 * operation, and adds no other behavior.
 */
package kd.fi.psa.opplugin.system.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.psa.opplugin.system.validate.DimensionSaveValidator;

/**
 * 保存维度操作插件
 *
 */
public class DimensionSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        DimensionSaveValidator validator = new DimensionSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
