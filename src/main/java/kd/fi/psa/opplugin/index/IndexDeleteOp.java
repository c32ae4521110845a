/*
 * Adds delete-time checks to the operation, giving the validator this operation's entity name so
 * it can look up references to the records being deleted.
 */
package kd.fi.psa.opplugin.index;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class IndexDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = billEntityType.getName();
        IndexDeleteValidator validator = new IndexDeleteValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

}
