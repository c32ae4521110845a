/*
 * Attaches an IndexModelSchemaSaveValidator to the save operation and passes it this operation's
 * entity name as its entity key.
 */
package kd.fi.psa.opplugin.index;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class IndexModelSchemaSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = this.billEntityType.getName();
        IndexModelSchemaSaveValidator validator = new IndexModelSchemaSaveValidator();
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }
}
