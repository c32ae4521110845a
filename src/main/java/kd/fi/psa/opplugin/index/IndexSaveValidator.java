/*
 * Checks that an index has the fields its kind requires before it is saved. Composite indexes need
 * a formula with arguments and a unit category, plus a unit when the category is money or
 * quantity. Other indexes need a data source type, an aggregate mode and the fields that each of
 * those choices depends on. Each check returns on its first failure, so an entity gets at most one
 * message.
 */
package kd.fi.psa.opplugin.index;

import java.util.Objects;

import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.CollectionUtils;
import kd.fi.psa.common.base.fas.enums.FAFIndexAggregateEnum;
import kd.fi.psa.common.base.fas.enums.FAFIndexCategoryEnum;
import kd.fi.psa.common.base.fas.enums.FAFIndexUnitEnum;

public class IndexSaveValidator extends AbstractValidator {

    private static final String F_CATEGORY = "category";

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            validCategoryMustInput(dataEntity);
        }
    }

    /**
     * Branches on category: COMPOSITE goes to the formula and unit checks, and every other value
     * goes to the data source and aggregation checks.
     */
    private void validCategoryMustInput(ExtendedDataEntity dataEntity) {
        String category = (String) dataEntity.getValue(F_CATEGORY);
        if (FAFIndexCategoryEnum.COMPOSITE.eq(category)) {
            MulBasedataDynamicObjectCollection indexFormulaArgsCollection = (MulBasedataDynamicObjectCollection) dataEntity.getValue("indexformulaargs");
            String indexformula = (String) dataEntity.getValue("indexformula");
            // Both the formula text and its argument collection must be present; if either is
            // empty, the unit checks below are skipped.
            if (CollectionUtils.isEmpty(indexFormulaArgsCollection) || StringUtils.isEmpty(indexformula)) {
                // 计算公式或公式参数为空。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("计算公式或公式参数为空。", "FAFIndexSaveValidator_1", "fi-psa-opplugin", new Object[0]));
                return;
            }
            String unitcategory = (String) dataEntity.getValue("unitcategory");
            Object unitId = dataEntity.getValue("unit_id");
            if (StringUtils.isEmpty(unitcategory)) {
                // 单位类型为空。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("单位类型为空。", "FAFIndexSaveValidator_3", "fi-psa-opplugin", new Object[0]));
                return;
            }
            // unit_id is required only for the money and quantity codes; any other non-empty unit
            // category passes without a unit.
            if (FAFIndexUnitEnum.UNIT_MONEY.getCode().equals(unitcategory) || FAFIndexUnitEnum.UNIT_QUANTITY.getCode().equals(unitcategory)) {
                if (Objects.isNull(unitId)) {
                    // 单位类型为“金额类型”时，币种为空或单位类型为“数量类型”时，计量为空。
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("单位类型为“金额类型”时，币种为空或单位类型为“数量类型”时，计量为空。", "FAFIndexSaveValidator_4", "fi-psa-opplugin", new Object[0]));
                }
            }
        } else {
            String modeltype = (String) dataEntity.getValue("modeltype");
            String aggregate = (String) dataEntity.getValue("aggregate");
            if (StringUtils.isEmpty(modeltype) || StringUtils.isEmpty(aggregate)) {
                // 聚合方式或数据来源为空。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("聚合方式或数据来源为空。", "FAFIndexSaveValidator_5", "fi-psa-opplugin", new Object[0]));
                return;
            }
            Object model = dataEntity.getValue("model");
            Object getvmodel = dataEntity.getValue("getvmodel");
            // modeltype "0" needs an analysis model and "1" needs a value model; any other
            // non-empty code skips both checks and goes straight to the aggregate checks.
            if ("0".equals(modeltype) && Objects.isNull(model)) {
                // 分析模型为空。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("分析模型为空。", "FAFIndexSaveValidator_6", "fi-psa-opplugin", new Object[0]));
                return;
            }
            if ("1".equals(modeltype) && Objects.isNull(getvmodel)) {
                // 取值模型为空。
                this.addErrorMessage(dataEntity, ResManager.loadKDString("取值模型为空。", "FAFIndexSaveValidator_7", "fi-psa-opplugin", new Object[0]));
                return;
            }
            // COUNT needs no further field, LIST needs qingindexnumberv, and every other aggregate
            // needs an aggregate object.
            if (FAFIndexAggregateEnum.COUNT.getCode().equals(aggregate)) {
                return;
            } else if (FAFIndexAggregateEnum.LIST.getCode().equals(aggregate)) {
                Object qingindexnumberv = dataEntity.getValue("qingindexnumberv");
                if (Objects.isNull(qingindexnumberv)) {
                    // 轻建模指标编码为空。
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("轻建模指标编码为空。", "FAFIndexSaveValidator_9", "fi-psa-opplugin", new Object[0]));
                    return;
                }
            } else {
                Object aggregateobject = dataEntity.getValue("aggregateobject");
                if (Objects.isNull(aggregateobject)) {
                    // 聚合对象为空。
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("聚合对象为空。", "FAFIndexSaveValidator_8", "fi-psa-opplugin", new Object[0]));
                    return;
                }
                String aggregateformuladesc = (String) dataEntity.getValue("aggregateformuladesc");
                Object aggmeasure = dataEntity.getValue("aggmeasure");
                // Aggregate object "A" requires aggmeasure and "B" requires a non-empty
                // aggregateformuladesc; any other value is accepted without either.
                if (Objects.equals("A", aggregateobject)) {
                    if (Objects.isNull(aggmeasure)) {
                        // 聚合对象为度量时，度量为空。
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("聚合对象为度量时，度量为空。", "FAFIndexSaveValidator_10", "fi-psa-opplugin", new Object[0]));
                        return;
                    }
                } else if (Objects.equals("B", aggregateobject)) {
                    if (StringUtils.isEmpty(aggregateformuladesc)) {
                        // 聚合对象为公式时，公式为空。
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("聚合对象为公式时，公式为空。", "FAFIndexSaveValidator_11", "fi-psa-opplugin", new Object[0]));
                    }
                }
            }

        }
    }

}
