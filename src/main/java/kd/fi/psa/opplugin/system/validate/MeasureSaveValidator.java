/*
 * Rejects a measure save when its number is already used by a dimension in the same system, adding
 * one error for each clashing data package.
 */
package kd.fi.psa.opplugin.system.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 度量保存
 */
public class MeasureSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        //循环validator提供的数据包
        for (ExtendedDataEntity dataEntity : dataEntities) {
            validateEntry(dataEntity);
        }
    }

    /**
     * 分录级校验
     */
    private void validateEntry(ExtendedDataEntity dataEntity) {

        DynamicObject system = (DynamicObject) dataEntity.getValue("system");
        Object measureNumber = dataEntity.getValue("number");
        QFilter qFilter = new QFilter("number", "=", measureNumber);
        qFilter.and("system", "=", system.getPkValue());
        // The lookup targets psa_dimension, not psa_measure. For example, number M01 in system S
        // fails if a dimension of S is numbered M01, while a dimension numbered M01 in another
        // system does not count.
        boolean numberExists = QueryServiceHelper.exists("psa_dimension", new QFilter[]{qFilter});
        if (numberExists) {
            String message = ResManager.loadKDString("“编号”已存在。",
                    "FAFMeasureSaveValidator_0", "fi-psa-opplugin");
            this.addErrorMessage(dataEntity, message);
        }

    }


}
