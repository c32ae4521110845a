/*
 * Checks a data sync schema before it is saved: its dimension mapping rows, its measure mapping
 * rows, and whether its data source and analysis model share one import source system and model.
 * validate runs the three checks for each entity in that order. Each check only adds error
 * messages to the entity, so one save can report several problems at once. The dimension check
 * also builds a DataSyncSchema from the entity to learn the data source type, the organization and
 * period dimensions, and the dimensions used as mapping sources.
 */
package kd.fi.psa.opplugin.system.validate;

import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.business.base.datasync.BusinessDynamicObjectFactory;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncSchema;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;
import kd.fi.psa.common.base.enums.DimensionSelectTypeEnum;
import kd.fi.psa.common.base.enums.ImportSystemSourceTypeEnum;
import kd.fi.psa.common.base.enums.SelectTypeEnum;
import kd.fi.psa.common.base.helper.FAFAnalysisModelHelper;
import kd.fi.psa.common.base.helper.FAFDataSourceConfigHelper;
import kd.fi.psa.common.base.model.impl.DataSourceConfigModel;
import kd.fi.psa.common.base.olap.driver.bcm.BcmOlapRequestParam;
import kd.fi.psa.common.base.olap.driver.epm.EpmOlapRequestParam;

public class SyncDataSchemaSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // One try block covers all three checks, so an exception in the dimension check skips
            // the measure and system checks for that entity, while the remaining entities are
            // still validated.
            try {
                // 维度映射分录校验
                validateDimensionEntry(dataEntity);
                // 度量映射分录校验
                validateMeasureEntry(dataEntity);
                // 导入系统/体系与数据源的保持一致
                validateSystemSource(dataEntity);
            } catch (Exception ex) {
                // The log keeps the full stack trace, while the entity only receives the
                // exception's message as its error.
                LogFactory.getLog(SyncDataSchemaSaveValidator.class).error("psa.exception.save", ex);
                this.addErrorMessage(dataEntity, ex.getMessage());
            }
        }
    }

    /**
     * 导入系统/体系与数据源的保持一致
     */
    private void validateSystemSource(ExtendedDataEntity dataEntity) {

        // The configured data source decides whether this check applies at all.
        DynamicObject dataSource = (DynamicObject) dataEntity.getValue("datasource");
        Long dataSourceId = dataSource.getLong("id");
        DataSourceConfigModel dataSourceConfigModel = FAFDataSourceConfigHelper.getDataSource(dataSourceId);

        Long dataSourceModelId;
        DataSourceTypeEnum dataSourceTypeEnum = dataSourceConfigModel.getDataSourceTypeEnum();
        ImportSystemSourceTypeEnum dataSourceSystemSourceTypeEnum;
        // Only BCM and EPM sources carry a source system and model id to compare; every other type
        // returns here without adding an error. Each cast assumes the request parameter object
        // matches the source type.
        switch (dataSourceTypeEnum) {
            case BCM:
                BcmOlapRequestParam bcmOlapRequestParam = (BcmOlapRequestParam) dataSourceConfigModel.getOlapRequestParam();
                dataSourceModelId = bcmOlapRequestParam.getModuleId();
                dataSourceSystemSourceTypeEnum = ImportSystemSourceTypeEnum.BCM;
                break;
            case EPM:
                EpmOlapRequestParam epmOlapRequestParam = (EpmOlapRequestParam) dataSourceConfigModel.getOlapRequestParam();
                dataSourceModelId = epmOlapRequestParam.getModuleId();
                dataSourceSystemSourceTypeEnum = ImportSystemSourceTypeEnum.EPM;
                break;
            default:
                return;
        }

        // item1 of the result is compared with the source system and item2 with the model id; a
        // null result means there is nothing to compare, so no error is added.
        long currentAnaSystemModelId = ((DynamicObject) dataEntity.getValue("analysismodel")).getLong("id");
        Tuple<ImportSystemSourceTypeEnum, Long> modelInfo = FAFAnalysisModelHelper.getModelSystemSourceInfo(currentAnaSystemModelId);
        if (modelInfo != null) {
            if (dataSourceSystemSourceTypeEnum != modelInfo.item1) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("数据源和分析模型中的维度/度量的导入来源系统不一致，请重新选择。", "FAFSyncDataSchemaSaveValidator_10", "fi-psa-opplugin"));
            }
            // A zero id on either side skips the comparison: data source module 5 against model id
            // 0 passes, but 5 against 7 adds this error. This error and the system error above can
            // both be added for the same entity.
            if (dataSourceModelId != 0 && modelInfo.item2 != 0 && !dataSourceModelId.equals(modelInfo.item2)) {
                this.addErrorMessage(dataEntity,
                        ResManager.loadKDString("数据源和分析模型中的维度/度量的导入来源体系不一致，请重新选择。", "FAFSyncDataSchemaSaveValidator_11", "fi-psa-opplugin"));
            }
        }
    }

    // region 度量分录校验
    private void validateMeasureEntry(ExtendedDataEntity dataEntity) {
        // A missing or empty measure entry gets one error and none of the row checks below.
        DynamicObjectCollection entityEntry = (DynamicObjectCollection) dataEntity.getValue("measuremapentry");
        // 是否为空
        if (entityEntry == null || entityEntry.isEmpty()) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("度量映射内容为空，请录入。", "FAFSyncDataSchemaSaveValidator_0", "fi-psa-opplugin"));
            return;
        }
        String selectTypeStr;
        boolean existNotEmptySelectType = false;
        boolean existCol2RowSelectType = false;
        // This first pass only records two flags. The per-row rule in the second pass must know
        // about COL2ROW rows that come after the row being checked.
        for (DynamicObject dynamicObject : entityEntry) {
            selectTypeStr = dynamicObject.getString("selecttype");
            if (StringUtils.isNotEmpty(selectTypeStr)) {
                existNotEmptySelectType = true;
            }
            if (SelectTypeEnum.COL2ROW.getCode().equals(selectTypeStr)) {
                existCol2RowSelectType = true;
            }
        }
        // Rows with an empty type are skipped later, so without this check a table of only empty
        // rows would pass.
        if (!existNotEmptySelectType) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("度量映射分录：数据源度量、常量、条件取值不能全部为空，请录入。", "FAFSyncDataSchemaSaveValidator_4", "fi-psa-opplugin"));
        }

        for (int i = 0; i < entityEntry.size(); i++) {
            DynamicObject dynamicObject = entityEntry.get(i);
            selectTypeStr = dynamicObject.getString("selecttype");
            if (StringUtils.isEmpty(selectTypeStr)) {
                continue;
            }
            // Once any row is COL2ROW, every typed row must be COL2ROW or CONSTANT. The first row
            // that breaks this adds one error and ends the method, so later rows get no value
            // checks. For rows [CONSTANT, MEASUREFIELD, COL2ROW], row 1 is checked for its
            // constant, then row 2 stops validation.
            if (existCol2RowSelectType && (!SelectTypeEnum.COL2ROW.getCode().equals(selectTypeStr) && !SelectTypeEnum.CONSTANT.getCode().equals(selectTypeStr))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("“目标模型度量”的“取值类型”存在“列转行”时，其他“目标模型度量”的“取值类型”只能为“列转行”或“常量”。", "FAFSyncDataSchemaSaveValidator_17", "fi-psa-opplugin"));
                return;
            }

            SelectTypeEnum selectTypeEnum = SelectTypeEnum.getEnum(selectTypeStr);
            String res = "";
            String selectTypeValue;
            // Each type names the field that must hold its value and a message with the 1-based
            // row number, so index 0 is reported as row 1.
            switch (selectTypeEnum) {
                case MEASUREFIELD:
                    selectTypeValue = dynamicObject.getString("measurefield");
                    res = String.format(ResManager.loadKDString("请填写“度量映射”第%d行：“数据源度量”。", "FAFSyncDataSchemaSaveValidator_1", "fi-psa-opplugin"), i + 1);
                    break;
                case CONSTANT:
                    selectTypeValue = dynamicObject.getString("measuredefaultvalue");
                    res = String.format(ResManager.loadKDString("请填写“度量映射”第%d行：“常量”。", "FAFSyncDataSchemaSaveValidator_2", "fi-psa-opplugin"), i + 1);
                    break;
                case CONDITION:
                    selectTypeValue = dynamicObject.getString("condition_tag");
                    res = String.format(ResManager.loadKDString("第%d行度量映射：条件取值不能为空，请录入。", "FAFSyncDataSchemaSaveValidator_3", "fi-psa-opplugin"), i + 1);
                    break;
                case DIMMEASUREFIELD:
                    selectTypeValue = dynamicObject.getString("dimmeasurefield");
                    res = String.format(ResManager.loadKDString("第%d行度量映射：数据源维度不能为空，请录入。", "FAFSyncDataSchemaSaveValidator_13", "fi-psa-opplugin"), i + 1);
                    break;
                case COL2ROW:
                    selectTypeValue = dynamicObject.getString("col2rowtxt");
                    res = String.format(ResManager.loadKDString("第%d行度量映射：列转行不能为空，请录入。", "FAFSyncDataSchemaSaveValidator_18", "fi-psa-opplugin"), i + 1);
                    break;
                // An unlisted type leaves the value empty, so the fallback text is always reported
                // for such a row.
                default:
                    selectTypeValue = "";
                    res = "no define measure selecttype.";
                    break;
            }
            if (StringUtils.isEmpty(selectTypeValue)) {
                this.addErrorMessage(dataEntity, res);
            }
        }
    }
    // endregion

    /**
     * 维度映射分录校验
     */
    private void validateDimensionEntry(ExtendedDataEntity dataEntity) {
        // A missing or empty dimension entry gets one error and skips building the schema and the
        // row checks.
        DynamicObjectCollection entry = (DynamicObjectCollection) dataEntity.getValue("dimensionmapentry");
        if (entry == null || entry.isEmpty()) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("维度映射内容不能为空，请录入。", "FAFSyncDataSchemaSaveValidator_7", "fi-psa-opplugin"));
            return;
        }
        // 环境数据
        DataSyncSchema<? extends DataSource> dataSyncSchema = BusinessDynamicObjectFactory.createDataSyncSchema(dataEntity.getDataEntity());
        DataSource dataSource = dataSyncSchema.getDataSource();
        DataSyncModel syncModel = dataSyncSchema.getSyncModel();
        Set<Long> mappingSourceDimensions = dataSyncSchema.getAllMappingSourceDimension();

        // 校验
        int row = 1;
        for (DynamicObject dynamicObject : entry) {
            DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
            String dimensionSelectType = dynamicObject.getString("dimensionselecttype");
            // dimPk holds a boxed Long, so Objects.equals and contains match only ids that are
            // also Long values with the same number.
            Object dimPk = dimension.getLong("id");
            // Organization and period dimensions get rules chosen by data source type. Every other
            // dimension only needs a mapping relationship when its type is MAPPING.
            if (Objects.equals(dimPk, syncModel.getOrgField().get("id"))
                    || Objects.equals(dimPk, syncModel.getPeriodField().get("id"))) {
                switch (dataSource.getType()) {
                    case BCM:
                    case EPM:
                    case GLBALANCE:
                        // For BCM, EPM and GLBALANCE sources the value type is ignored; the row
                        // fails only when the source dimension and the mapping relationship are
                        // both missing.
                        if (StringUtils.isEmpty(dynamicObject.getString("dimensionfield"))
                                && dynamicObject.getString("mappingrelationship") == null) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：“%s”的“数据源维度”和“映射关系”不能全部为空。", "FAFSyncDataSchemaSaveValidator_12", "fi-psa-opplugin"), dimension.getString("name")));
                        }
                        break;
                    // Temporary sources accept only SOURCE_DIMENSION or MAPPING for these
                    // dimensions. Any other type, an empty one included, reaches the final error
                    // of this case.
                    case TEMPPORARY:
                        if (DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(dimensionSelectType)) {
                            if (StringUtils.isEmpty(dynamicObject.getString("dimensionfield"))) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：“%s”的数据源维度不允许为空。", "FAFSyncDataSchemaSaveValidator_5", "fi-psa-opplugin"), dimension.getString("name")));
                            }
                            break;
                        }
                        if (DimensionSelectTypeEnum.MAPPING.getCode().equals(dimensionSelectType)) {
                            Object mappingrelationship = dynamicObject.get("mappingrelationship");
                            if (mappingrelationship == null) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“维度映射”第%d行：“映射关系”。", "FAFSyncDataSchemaSaveValidator_15", "fi-psa-opplugin"), row));
                            }
                            break;
                        }
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：“%s”的“数据源维度”不支持当前取值类型。", "FAFSyncDataSchemaSaveValidator_16", "fi-psa-opplugin"), dimension.getString("name")));
                        break;
                    case INV_PERIODBALANCE:
                        // For INV_PERIODBALANCE sources the period dimension has no requirement
                        // here, while the organization dimension falls through to the default
                        // rules.
                        if (Objects.equals(dimPk, syncModel.getPeriodField().get("id")))
                            break;
                        // the organization dimension falls through to the common check
                    default:
                        // These rules match the temporary case, except that other value types, an
                        // empty one included, are accepted without an error.
                        if (DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(dimensionSelectType)) {
                            if (StringUtils.isEmpty(dynamicObject.getString("dimensionfield"))) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：“%s”的数据源维度不允许为空。", "FAFSyncDataSchemaSaveValidator_5", "fi-psa-opplugin"), dimension.getString("name")));
                            }
                        } else if (DimensionSelectTypeEnum.MAPPING.getCode().equals(dimensionSelectType)) {
                            Object mappingrelationship = dynamicObject.get("mappingrelationship");
                            if (mappingrelationship == null) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“维度映射”第%d行：“映射关系”。", "FAFSyncDataSchemaSaveValidator_15", "fi-psa-opplugin"), row));
                            }
                        }
                        break;
                }
            } else if (StringUtils.isNotEmpty(dimensionSelectType)
                    && DimensionSelectTypeEnum.getEnumByCode(dimensionSelectType) == DimensionSelectTypeEnum.MAPPING
                    && dynamicObject.getDynamicObject("mappingrelationship") == null) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请填写“维度映射”第%d行：“映射关系”。", "FAFSyncDataSchemaSaveValidator_15", "fi-psa-opplugin"), row));
            }

            // This check and the next one run for every row, organization and period rows
            // included, so one row can collect several messages.
            if (DimensionSelectTypeEnum.MAPPING_DIM.getCode().equals(dimensionSelectType)) {
                if (StringUtils.isEmpty(dynamicObject.getString("dimensionfield"))) {
                    this.addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("请填写“维度映射”第%s行：“数据源维度”。", "FAFSyncDataSchemaSaveValidator_20", "fi-psa-opplugin"), row));
                }
            }

            // A dimension used as a mapping source must have a type, cannot be CONSTANT, and must
            // name a source dimension when its type is SOURCE_DIMENSION. An organization row in
            // the default branch with SOURCE_DIMENSION and no dimensionfield that is also a
            // mapping source gets two errors: the name-based one above and the row-based one here.
            if (mappingSourceDimensions.contains(dimPk)) {
                if (StringUtils.isEmpty(dimensionSelectType)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：第%s行的“取值类型”不允许为空。", "FAFSyncDataSchemaSaveValidator_21", "fi-psa-opplugin"), row));
                }
                if (DimensionSelectTypeEnum.CONSTANT.getCode().equals(dimensionSelectType)) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：第%s行的“取值类型”不允许为常量。", "FAFSyncDataSchemaSaveValidator_22", "fi-psa-opplugin"), row));
                }
                if (DimensionSelectTypeEnum.SOURCE_DIMENSION.getCode().equals(dimensionSelectType)) {
                    if (StringUtils.isEmpty(dynamicObject.getString("dimensionfield"))) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("维度映射分录：第%s行的“数据源维度”不允许为空。", "FAFSyncDataSchemaSaveValidator_19", "fi-psa-opplugin"), row));
                    }
                }
            }

            row++;
        }
    }
}
