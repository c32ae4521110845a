/*
 * Checks an analysis model before it is saved and adds error messages to the one entity being
 * saved, so every broken rule is reported in a single pass rather than stopping at the first.
 * validate runs three checks in a fixed order. validateEntry checks the required organization,
 * time/period and account dimensions, duplicate rows and the references of calculated measures.
 * validateSystemSource asks ModelFieldsValidator for items that appear both as a dimension and as
 * a measure. validHead checks the period type against the database type, and checks that
 * field-bound dimension rows have a field.
 */
package kd.fi.psa.opplugin.system.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.business.base.bservice.system.Measure;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.business.base.system.ModelFieldsValidator;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.designer.enums.DataBaseType;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 分析模型保存校验器
 *
 */
public class AnalysisModelSaveValidator extends AbstractValidator {

    /**
     * 业务单元维度实体编码
     */
    private static final String BOS_ORG = "bos_org";
    /**
     * 会计科目表维度实体编码
     */
    private static final String PA_ACCOUNT = "psa_account";
    /**
     * 会计科目视图维度实体编码
     */
    private static final String BD_ACCOUNTVIEW = "bd_accountview";
    /**
     * 会计期间/分析期间维度实体编码
     */
    private static final String[] BD_PERIOD = {"bd_period", "psa_analysisperiod"};

    /**
     * Only one entity per save is accepted. With two or more, the KDBizException thrown here is
     * caught below and handled like any other failure.
     */
    @Override
    public void validate() {
        try {
            if (dataEntities.length > 1) {
                throw new KDBizException("not support save multi object.");
            }
            for (ExtendedDataEntity dataEntity : dataEntities) {
                //分录校验
                validateEntry(dataEntity);

                //同一维度不能同时出现在模型的维度和度量中
                validateSystemSource(dataEntity);

                //表头校验
                validHead(dataEntity);
            }
        } catch (Exception e) {
            // Any exception raised by the checks, including the multi-object one, is passed to
            // FAFUtils.bizExption and the result is thrown. Errors added with addErrorMessage are
            // not exceptions and never reach this path.
            throw FAFUtils.bizExption(e);
        }

    }

    /**
     * Reads the model through ModelBusinessDynamic rather than through raw entity keys, and only
     * adds messages, so a failing row does not stop the rows after it from being checked.
     */
    private void validHead(ExtendedDataEntity dataEntity) {
        ModelBusinessDynamic dynamic = ModelBusinessDynamic.create(dataEntity.getDataEntity());

        //表头时间/期间的维度类型为时间但是模型用的是clickhouse则保存报错
        DynamicObject periodField = dynamic.getPeriodField().getDynamic();
        if (periodField != null) {
            // Both conditions must hold to fail. A DATE-type period dimension passes for other
            // database types, and a period of any other type passes for ClickHouse.
            if (DataBaseType.ClickHouse.eq(dynamic.getDataBaseType()) && FAFDimensionTypeEnum.DATE.eq(periodField.getString("dimensiontype"))) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("“数据库类型”为 ClickHouse库时，模型必要维度“时间/期间”的维度类型不支持时间类型。",
                                "FAFAnalysisModelSaveValidator_23",
                                "fi-psa-opplugin", new Object[0]));
            }
        }
        //明细维度也要校验
        DynamicObjectCollection dEntry = dynamic.getDimensionEntry();
        for (int i = 0; i < dEntry.size(); i++) {
            DynamicObject entry = dEntry.get(i);
            // Rows with no dimension chosen are skipped and get no field check.
            DynamicObject dimension = entry.getDynamicObject("dimension");
            if (dimension != null) {
                String dimensionType = dimension.getString("dimensiontype");
                //维度类型为 数据库源字段和映射辅助资料，字段不能为空
                if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensionType) || FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensionType)) {
                    String fieldNumber = entry.getString("field_number_tag");
                    if (StringUtils.isBlank(fieldNumber)) {
                        // Rows are reported 1-based, so loop index i = 0 appears as row 1.
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("维度分录，第%d行请选择字段。", "FAFAnalysisModelSaveValidator_24",
                                        "fi-psa-opplugin",
                                        new Object[0]), i + 1));
                    }
                }

            }
        }
    }

    /**
     * 分录的校验
     *
     * @param dataEntity
     */
    private void validateEntry(ExtendedDataEntity dataEntity) {
        // dimeAndMeasureSet collects the primary keys of every dimension and of every measure
        // whose type is not "2". The calculated-measure check further down looks up both kinds of
        // key in this one set.
        DynamicObjectCollection dimensionEntry = (DynamicObjectCollection) dataEntity.getValue("dimension_entry");
        Set<Long> dimeAndMeasureSet = new HashSet<>(10);
        // periodIndex and subjectIndex hold the 1-based row of the last time/period row and the
        // last account row. They stay null when no such row is found, which silences the
        // type-field messages at the end.
        Integer periodIndex = null;
        Integer subjectIndex = null;
        // Each of these flags is set by the last matching row and, when true, produces a
        // type-field message after both entries are checked.
        boolean verifyPeriodType = false;
        boolean accountTypeNess = false;
        // The required-dimension checks run only when the dimension entry has rows. With a missing
        // or empty entry, none of the missing-dimension errors is raised.
        if (dimensionEntry != null && !dimensionEntry.isEmpty()) {
            int rowIndex = 1;
            // Each flag starts true, meaning the required dimension is still missing, and is
            // cleared when a row with that necessity code is seen.
            boolean entityNess = true;
            boolean periodNess = true;
            boolean subjectNess = true;
            Set<String> dimensionNumbers = new HashSet<>(dimensionEntry.size());
            DynamicObject dim;

            for (DynamicObject dimEntry : dimensionEntry) {
                String necessityDim = dimEntry.getString("necessity_dim");
                // Source number, type and group are taken from the dynamic that Dimension.create
                // returns for dimension_id, not from the entry row.
                dim = Dimension.create(dimEntry.get("dimension_id")).getDynamic();
                dimeAndMeasureSet.add((Long) dim.getPkValue());
                dimensionNumbers.add(dim.getString("number"));
                if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                    // The organization row must have bos_org as its source. The flag below is
                    // cleared even when this check fails, so no second "missing organization"
                    // message follows.
                    if (!BOS_ORG.equals(dim.getString("dimensionsource.number"))) {
                        this.addErrorMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString("维度分录第%d行：模型必要维度“组织”对应的维度所绑定的维度来源必须是业务单元，请重新选择。",
                                                "FAFAnalysisModelSaveValidator_0",
                                                "fi-psa-opplugin", new Object[0]), rowIndex));
                    }
                    entityNess = false;
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                    periodIndex = rowIndex;
                    String dimensionsourceNumber = dim.getString("dimensionsource.number");
                    String dimensionType = dim.getString("dimensiontype");
                    // The row passes when its source is bd_period or psa_analysisperiod, or when
                    // its type is DATE. For example, source bd_period with any type passes, and an
                    // unrelated source with DATE type also passes.
                    if (!ArrayUtils.contains(BD_PERIOD, dimensionsourceNumber)
                            && FAFDimensionTypeEnum.DATE != FAFDimensionTypeEnum.getEnum(dimensionType)) {
                        this.addErrorMessage(dataEntity,
                                String.format(
                                        ResManager.loadKDString("维度分录第%d行：模型必要维度“时间/期间”对应维度所绑定的维度来源必须是会计期间/分析期间，或者模型必要维度“时间/期间”对应维度类型是时间维度，请重新选择。",
                                                "FAFAnalysisModelSaveValidator_1",
                                                "fi-psa-opplugin", new Object[0]),
                                        rowIndex));
                        // Clearing periodIndex keeps the later period-type message from naming a
                        // row that already failed here.
                        periodIndex = null;
                    }
                    //时间/期间为时间维度时，不再要求必要维度“会计科目”
                    if (FAFDimensionTypeEnum.DATE == FAFDimensionTypeEnum.getEnum(dimensionType)) {
                        subjectNess = false;
                    }
                    // This is true only when the source is bd_period itself (not
                    // psa_analysisperiod) and group is null. It then triggers the period-type
                    // message at the end of the method.
                    verifyPeriodType = BD_PERIOD[0].equals(dimensionsourceNumber) && dim.get("group") == null;
                    periodNess = false;
                } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                    subjectIndex = rowIndex;
                    subjectNess = false;
                    // 会计科目不能为时间维度
                    if (FAFDimensionTypeEnum.DATE.eq(dim.getString("dimensiontype"))) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("必要维度“会计科目”的维度类型不能为“时间维度”。", "FAFAnalysisModelSaveValidator_25",
                                        "fi-psa-opplugin", new Object[0]));
                    }
                    String dimEntityNumber = dim.getString("dimensionsource.number");
                    // In the same way as the period case, an account source of bd_accountview or
                    // psa_account with a null group sets the flag, and the row in subjectIndex is
                    // reported later.
                    if ((BD_ACCOUNTVIEW.equals(dimEntityNumber) || PA_ACCOUNT.equals(dimEntityNumber))
                            && dim.get("group") == null) {
                        accountTypeNess = true;
                    }
                }
                ++rowIndex;
            }
            // Duplicates are found by comparing the count of distinct numbers with the row count.
            // For example, three rows where two share a number give a set of 2 against 3 rows,
            // which yields one message that names no row.
            if (dimensionNumbers.size() != dimensionEntry.size()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("维度分录中不允许存在重复的数据。",
                        "FAFAnalysisModelSaveValidator_18", "fi-psa-opplugin",
                        new Object[0]));
            }

            if (entityNess) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请在维度分录中选择模型必要维度“组织”。",
                        "FAFAnalysisModelSaveValidator_2", "fi-psa-opplugin",
                        new Object[0]));
            }
            if (periodNess) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("请在“维度”中选择：模型必要维度“时间/期间”。",
                                "FAFAnalysisModelSaveValidator_3", "fi-psa-opplugin",
                                new Object[0]));
            }
            // This is not raised when the time/period row is a DATE-type dimension, because
            // subjectNess was cleared there.
            if (subjectNess) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请在维度分录中选择模型必要维度“会计科目”。",
                        "FAFAnalysisModelSaveValidator_4", "fi-psa-opplugin",
                        new Object[0]));
            }
        }
        DynamicObjectCollection measureEntry = (DynamicObjectCollection) dataEntity.getValue("measure_entry");
        if (measureEntry != null && !measureEntry.isEmpty()) {
            Set<String> measureNumbers = new HashSet<>(measureEntry.size());
            // The first pass gathers measure numbers for the duplicate check and adds the keys of
            // measures not of type "2" to the shared set. This lets the second pass check
            // references against all rows whatever their order.
            for (DynamicObject meaEntry : measureEntry) {
                DynamicObject measure = meaEntry.getDynamicObject("measure");
                measureNumbers.add(measure.getString("number"));
                if (!"2".equals(measure.getString("measuretype"))) {
                    dimeAndMeasureSet.add((Long) measure.getPkValue());
                }
            }
            int rowIndex = 1;
            for (DynamicObject meaEntry : measureEntry) {
                String tip = null;
                DynamicObject measure = Measure.create(meaEntry.get("measure_id")).getDynamic();
                // Only rows with measuretype "2", which the messages call calculated measures, are
                // checked. Their referenced measure and aggregation dimension must both be present
                // in the model.
                if ("2".equals(measure.getString("measuretype"))) {
                    DynamicObject measureCal = measure.getDynamicObject("measure");
                    DynamicObject dimensionCal = measure.getDynamicObject("dimension");
                    if (measureCal != null && dimensionCal != null) {
                        // One tip is chosen: both missing, only the dimension missing, or only the
                        // measure missing. When both are present, tip stays null and nothing is
                        // reported.
                        if (!dimeAndMeasureSet.contains(measureCal.getPkValue())
                                && !dimeAndMeasureSet.contains(dimensionCal.getPkValue())) {
                            tip = ResManager.loadKDString("聚合维度和计算度量添加到维度分录和度量分录中",
                                    "FAFAnalysisModelSaveValidator_20",
                                    "fi-psa-opplugin", new Object[0]);
                        } else if (!dimeAndMeasureSet.contains(dimensionCal.getPkValue())) {
                            tip = ResManager.loadKDString("聚合维度添加到维度分录中", "FAFAnalysisModelSaveValidator_21",
                                    "fi-psa-opplugin", new Object[0]);
                        } else if (!dimeAndMeasureSet.contains(measureCal.getPkValue())) {
                            tip = ResManager.loadKDString("计算度量添加到度量分录中", "FAFAnalysisModelSaveValidator_22",
                                    "fi-psa-opplugin", new Object[0]);
                        }
                        if (StringUtils.isNotEmpty(tip)) {
                            this.addErrorMessage(dataEntity,
                                    String.format(ResManager.loadKDString("第%d行度量分录：请将该计算型度量中的%s。",
                                            "FAFAnalysisModelSaveValidator_8",
                                            "fi-psa-opplugin", new Object[0]), rowIndex, tip));
                        }
                    } else {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("第%d行度量分录：计算型维度的聚合维度和计算度量不能为空。",
                                        "FAFAnalysisModelSaveValidator_9", "fi-psa-opplugin",
                                        new Object[0]), rowIndex));
                    }
                }
                ++rowIndex;
            }
            // This is the same distinct-number count as for dimensions, applied to measure
            // numbers.
            if (measureNumbers.size() != measureEntry.size()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("度量分录中不允许存在重复的数据。",
                        "FAFAnalysisModelSaveValidator_19", "fi-psa-opplugin",
                        new Object[0]));
            }

        }

        // These two messages are added after both entries are checked, so they follow any measure
        // errors. Each needs its row index, which is null when no such required row exists.
        if (verifyPeriodType && periodIndex != null) {
            this.addErrorMessage(dataEntity,
                    String.format(
                            ResManager.loadKDString("第%d行维度分录：模型必要维度“时间/期间”对应的维度必须设置类型字段为“期间类型”。",
                                    "FAFAnalysisModelSaveValidator_10",
                                    "fi-psa-opplugin", new Object[0]), periodIndex));
        }

        if (accountTypeNess && subjectIndex != null) {
            this.addErrorMessage(dataEntity,
                    String.format(ResManager
                            .loadKDString("第%d行维度分录：模型必要维度“会计科目”对应的维度必须设置类型字段为“科目表”。",
                                    "FAFAnalysisModelSaveValidator_11", "fi-psa-opplugin",
                                    new Object[0]), subjectIndex));
        }
    }

    /**
     * ModelFieldsValidator receives the analysis system id and both entries. It returns one string
     * per dimension found in both entries, and each string goes into its own error message.
     */
    private void validateSystemSource(ExtendedDataEntity dataEntity) {
        ModelFieldsValidator validator = new ModelFieldsValidator(dataEntity.getValue("analysis_system_id"));
        validator.setDimensionEntry(dataEntity.getDataEntity().getDynamicObjectCollection("dimension_entry"));
        validator.setMeasureEntry(dataEntity.getDataEntity().getDynamicObjectCollection("measure_entry"));
        List<String> strings = validator.validImportDimAndMeasure();
        for (String string : strings) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度“%s”" +
                            "不允许在同一分析模型的维度和度量中同时存在，请重新选择。",
                    "FAFAnalysisModelSaveValidator_17",
                    "fi-psa-opplugin", new Object[0]), string));
        }
    }

}
