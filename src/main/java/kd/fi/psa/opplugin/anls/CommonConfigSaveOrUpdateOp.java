/*
 * Save-or-update operation plug-in whose only work is attaching CommonConfigSaveOrUpdateValidator,
 * which stops two config records from holding the same type.
 */
package kd.fi.psa.opplugin.anls;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.psa.opplugin.anls.validator.CommonConfigSaveOrUpdateValidator;

public class CommonConfigSaveOrUpdateOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CommonConfigSaveOrUpdateValidator());
    }
}
