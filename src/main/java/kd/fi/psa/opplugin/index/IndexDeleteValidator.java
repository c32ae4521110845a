/*
 * Blocks deletion of any record that is still referenced, adding a localized error that names it
 * by its name and number; each selected entity is checked on its own.
 */
package kd.fi.psa.opplugin.index;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

public class IndexDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        // Both reference lookups use the entity key set by IndexDeleteOp; a record fails when
        // either one reports a reference, so one positive result is enough.
        if (BaseDataRefrenceHelper.isRefrenced(getEntityKey(), dataEntity.getBillPkId())
            || !BaseDataRefrenceHelper.getAllRefs(getEntityKey(), dataEntity.getBillPkId()).isEmpty()) {
            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("指标 “%1$s”（%2$s）已被引用，不能删除。", "FAFIndexDeleteValidator_0", "fi-psa-opplugin", new Object[0]),
                dataEntity.getValue("name"), dataEntity.getValue("number")));
        }

    }
}
