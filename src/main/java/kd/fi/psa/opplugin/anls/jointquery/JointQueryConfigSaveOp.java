/*
 * Save operation plug-in for joint query configs that adds JointQueryConfigValidator to check the
 * required fields and that the data source and account pair is not already mapped.
 */
package kd.fi.psa.opplugin.anls.jointquery;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class JointQueryConfigSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        JointQueryConfigValidator validator = new JointQueryConfigValidator();
        e.addValidator(validator);
    }
}
