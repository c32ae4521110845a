/*
 * Blocks deletion of preset measures. Each package whose primary key FAFMeasureHelper reports as a
 * default preset measure gets an error, while the rest pass untouched.
 */
package kd.fi.psa.opplugin.system.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.psa.common.base.helper.FAFMeasureHelper;

public class MeasureDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        // Only the bill primary key is looked up; field values play no part.
        if (FAFMeasureHelper.isDefaultPresetMeasure(dataEntity.getBillPkId())) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("预置度量不能被删除。",
                    "FAFMeasureDeleteValidator_0", "fi-psa-opplugin"));
        }
    }

}
