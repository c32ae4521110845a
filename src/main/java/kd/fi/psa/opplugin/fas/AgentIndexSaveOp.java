/*
 * Registers an AgentIndexSaveValidator on this operation so its checks run as part of the save.
 */
package kd.fi.psa.opplugin.fas;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class AgentIndexSaveOp extends AbstractOperationServicePlugIn {
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AgentIndexSaveValidator());
    }
}
