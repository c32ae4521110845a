/*
 * Save operation plug-in for the role index library; its only work is registering
 * RoleIndexLibSaveValidator so that repeated indexes in the entry block the save.
 */
package kd.fi.psa.opplugin.analysis.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 角色指标库保存
 **/
public class RoleIndexLibSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new RoleIndexLibSaveValidator());
    }

}
