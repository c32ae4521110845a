/*
 * Attaches MeasureDeleteValidator, given the current bill's entity name, to the measure delete
 * operation, and adds no other behavior.
 */
package kd.fi.psa.opplugin.system.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.psa.opplugin.system.validate.MeasureDeleteValidator;

/**
 * 删除度量操作插件
 *
 */
public class MeasureDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        MeasureDeleteValidator validator = new MeasureDeleteValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
