/*
 * Blocks deletion of preset dimensions. Each data package whose primary key FAFDimensionHelper
 * reports as a default preset dimension gets an error, and the others pass.
 */
package kd.fi.psa.opplugin.system.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.psa.common.base.helper.FAFDimensionHelper;

public class DimensionDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.validateEntry(dataEntity);
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        // The check uses only the package's bill primary key, not any of its field values.
        if (FAFDimensionHelper.isDefaultPresetDimension(dataEntity.getBillPkId())) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("预置维度不能被删除。",
                    "FAFDimensionDeleteValidator_0", "fi-psa-opplugin"));
        }
    }

}
