/*
 * Validates a joint query config before it is saved. The data source, account and report template
 * must all be filled, and the data source and account pair must not already have a mapping. Only
 * the first entity in the batch is checked.
 */
package kd.fi.psa.opplugin.anls.jointquery;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.psa.business.helper.anls.JointQueryConfigHelper;

public class JointQueryConfigValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 目前只操作保存一条。
        ExtendedDataEntity dataEntity = this.dataEntities[0];

        DynamicObject dy = dataEntity.getDataEntity();

        // 判断基础信息是否为空。
        if (dy.getLong("datasource.id") == 0 || dy.getLong("account.id") == 0 || dy.getLong("template.id") == 0) {
            // A reference id of 0 means the field is empty; any one of the three being 0 produces
            // this single combined message.
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("数据源、科目、报表模板不可为空。",
                            "JointQueryConfigValidator_01", "fi-psa-opplugin", new Object[0]));
        }

        // 判断数据源与科目组合是否已存在映射关系
        if (JointQueryConfigHelper.exist(dy.getLong("datasource.id"), dy.getLong("account.id"))) {
            // This check runs even when the first one failed, so one entity can carry both
            // messages; the existence lookup is done by JointQueryConfigHelper.exist.
            this.addErrorMessage(dataEntity,
                    ResManager.loadKDString("数据源与科目组合已存在映射关系，请检查修改。",
                            "JointQueryConfigValidator_02", "fi-psa-opplugin", new Object[0]));
        }
    }
}
