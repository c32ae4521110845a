/*
 * Guards the save of dimension member permission schemes in two stages. First, the validator
 * rejects bad member scope rows and any scheme that shares a permission object with another
 * enabled scheme of the same system. Then the same conflict query runs again once the transaction
 * begins.
 */
package kd.fi.psa.opplugin.bservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 维度成员授权保存插件
 *
 */
public class DimensionMemberPermSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String entityKey = billEntityType.getName();
        DimensionMemberPermSaveValidator validator = new DimensionMemberPermSaveValidator();
        // Save mode is kept by leaving setSave at its default of true.
        validator.setEntityKey(entityKey);
        e.addValidator(validator);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject dynamicObject : entities) {
            // This is rechecked inside the transaction. A conflict on any entity cancels the whole
            // operation and marks the result failed with one generic message, which does not list
            // the conflicting schemes.
            List<String> exist = DimensionMemberPermSaveValidator.exist(dynamicObject);
            if (!exist.isEmpty()) {
                e.setCancelOperation(true);
                this.getOperationResult().setSuccess(false);
                this.getOperationResult().setMessage(ResManager.loadKDString("不允许保存，本方案与其他方案存在冲突。", "DimensionMemberPermSaveOp_0", "fi-psa-opplugin"));
            }
        }
    }
}
