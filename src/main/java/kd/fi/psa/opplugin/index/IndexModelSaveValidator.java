/*
 * Checks the dimension rows of an index model before it is saved. The first row must be the
 * organization dimension sourced from bos_org, and the second the time or period dimension. Any
 * row whose dimension is database-backed or assistant data must name a field. Errors are added row
 * by row without stopping the loop, so one entity can receive several messages.
 */
package kd.fi.psa.opplugin.index;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.fas.enums.FAFIndexModelDimensionNecessityEnum;

/**
 * 指标建模保存校验
 */
public class IndexModelSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        try {
            // Only one model may be saved at a time; this exception is itself caught below and
            // passed through FAFUtils.bizExption like any other failure.
            if (this.dataEntities.length > 1) {
                throw new KDBizException("not support save multi object.");
            }
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                validate(dataEntity);
            }
        } catch (Exception exception) {
            throw FAFUtils.bizExption(exception);
        }
    }

    private void validate(ExtendedDataEntity dataEntity) {
        // 1：组织、2：期间、其他：维度分录
        DynamicObjectCollection dimensionEntry = dataEntity.getDataEntity().getDynamicObjectCollection("dimensionentry");
        for (int i = 0; i < dimensionEntry.size(); i++) {
            DynamicObject entry = dimensionEntry.get(i);
            // A Dimension is built from each row's dimension_id and used by both the position
            // checks and the field check below.
            Dimension dimension = Dimension.create(entry.getLong("dimension_id"));
            // With an empty entry list no check runs at all; with only one row, just this
            // organization check applies.
            if (i == 0) {
                if (FAFIndexModelDimensionNecessityEnum.ORG.eq(entry)) {
                    if (!Objects.equals(dimension.getBaseEntityNumber(), "bos_org")) {
                        // 该维度为‘组织’对应的维度所绑定的维度来源需是业务单元，请重新选择。
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("指标模型必要维度“组织”对应的维度所绑定的维度来源需是业务单元，请重新选择。",
                            "FAFIndexModelSaveValidator_1", "fi-psa-opplugin", new Object[0]));
                    }
                } else {
                    // Row 0 that is not marked as the organization necessity gets a fixed message
                    // instead of a resource string.
                    this.addErrorMessage(dataEntity, "dimension entry set erro.");
                }
            }
            if (i == 1) {
                if (FAFIndexModelDimensionNecessityEnum.PERIOD.eq(entry)) {
                    String dimensionsourceNumber = dimension.getBaseEntityNumber();
                    FAFDimensionTypeEnum dimensiontype = dimension.getDimensiontype();
                    // The row is accepted when the dimension type is DATE or its source is
                    // bd_period or psa_analysisperiod; for example, a non-date dimension sourced
                    // from bd_period passes.
                    if (!FAFDimensionTypeEnum.DATE.eq(dimensiontype)
                        && !Objects.equals("bd_period", dimensionsourceNumber)
                        && !Objects.equals("psa_analysisperiod", dimensionsourceNumber)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("指标模型必要维度“时间/期间”对应的维度所绑定的维度不合法，请重新选择。", "FAFIndexModelSaveValidator_2",
                            "fi-psa-opplugin", new Object[0]));
                    }
                } else {
                    this.addErrorMessage(dataEntity, "dimension entry set erro.");
                }
            }
            // Runs for every row, including the first two; the message uses i + 1 as the row
            // number, so the third row (i = 2) is reported as row 3.
            if (FAFDimensionTypeEnum.DATABASE.eqScene(dimension) || FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimension)) {
                String fieldNumber = entry.getString("fieldnumber");
                if (StringUtils.isBlank(fieldNumber)) {
                    // 维度分录，第%d行请选择字段。
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度分录，第%d行请选择字段。", "FAFIndexModelSaveValidator_3", "fi-psa-opplugin", new Object[0]), i + 1));
                }
            }
        }
    }

}
