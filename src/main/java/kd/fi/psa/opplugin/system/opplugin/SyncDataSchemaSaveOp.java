/*
 * Adds a fresh SyncDataSchemaSaveValidator each time validators are collected for the operation
 * this plug-in is bound to.
 */
package kd.fi.psa.opplugin.system.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.fi.psa.opplugin.system.validate.SyncDataSchemaSaveValidator;

public class SyncDataSchemaSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SyncDataSchemaSaveValidator());
    }
}
