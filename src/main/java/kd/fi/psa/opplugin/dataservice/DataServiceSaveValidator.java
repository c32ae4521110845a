/*
 * Checks each data-service entity before an operation and reports problems as validation errors.
 * It first looks for half-filled rows in the field, group, filter and sort entries and joins one
 * label per bad row into a single message. For save and datasearch only, it then runs the
 * configured query and tries to convert every returned value to the type the configuration gives
 * its field. The query source depends on datasource: "0" or "2" use an ORM query, and "1" uses
 * DataServiceQueryHelper with assembled parameters. The first conversion failure adds an error and
 * ends that entity; any other exception is logged and rethrown, and the DataSet is closed in
 * finally on every path.
 */
package kd.fi.psa.opplugin.dataservice;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.fi.psa.business.helper.dataservice.DataServiceQueryDTO;
import kd.fi.psa.business.helper.dataservice.DataServiceQueryHelper;
import kd.fi.psa.common.enums.DataServiceTypeEnum;

/**
 * 服务数据集保存及数据查询校验
 */
public class DataServiceSaveValidator extends AbstractValidator {


    /**
     * Shared by the conversion-failure handler and the outer catch.
     */
    private static final Log logger = LogFactory.getLog(DataServiceSaveValidator.class);

    /**
     * Entities are checked one after another; an exception rethrown from validateEntry ends the
     * stream, so entities after it are not validated.
     */
    @Override
    public void validate() {
        //取出业务实体
        Arrays.stream(this.getDataEntities()).forEach(this::validateEntry);
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        // Declared outside the try so finally can close it; it stays null on every early return
        // and when datasource is not "0", "1" or "2".
        DataSet dataSet = null;
        try {
            String operateKey = this.getOperateKey();
            DynamicObject newEntity = dataEntity.getDataEntity();
            String dataSource = newEntity.getString("datasource");

            String comparisonTypes = newEntity.getString("comparisontypes");
            //有选同比、环比
            if ("1".equals(dataSource) && (comparisonTypes.contains("01") || comparisonTypes.contains("02") || comparisonTypes.contains("03") || comparisonTypes.contains("04") || comparisonTypes.contains("05") || comparisonTypes.contains("06"))) {
                // Numbers of the fields chosen for output, matched below against the necessity
                // period's number.
                Set<String> fieldNumberSet = newEntity.getDynamicObjectCollection("entry_field").stream().map(x -> x.getString("fieldnumber")).collect(Collectors.toSet());
                // Dimension ids used by filter rows, matched below against the necessity period's
                // id.
                Set<Long> filterDimensionIds = newEntity.getDynamicObjectCollection("entry_filter").stream().map(x -> x.getLong("dimension.id")).collect(Collectors.toSet());

                // The period must be both an output field and filtered on. For example, a period
                // listed in entry_field but with no filter row for its dimension still fails.
                // There is no return here, so the entry checks below can add more messages.
                if (!fieldNumberSet.contains(newEntity.getString("necessityperiod.number")) || !filterDimensionIds.contains(newEntity.getLong("necessityperiod.id"))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("计算同比/环比时，必须限定“%s”的值。", "FAFDataServiceSaveValidator_8", "fi-psa-opplugin", new Object[0]), newEntity.getString("necessityperiod.name")));
                }
            }

            DynamicObjectCollection entryFieldCollection = newEntity.getDynamicObjectCollection("entry_field");
            // Collects a label plus separator for every faulty row, so two bad field rows put the
            // field label in twice.
            StringBuilder tips = new StringBuilder();
            for (DynamicObject entry : entryFieldCollection) {
                // A field row passes if it is fully empty or has both a name and a data type. A
                // row with only a display name, or a name without a type, adds a tip.
                if (StringUtils.isBlank(entry.getString("fieldname")) && StringUtils.isBlank(entry.getString("displayname")) && StringUtils.isBlank(entry.getString("datatype")) || (!StringUtils.isBlank(entry.getString("fieldname")) && !StringUtils.isBlank(entry.getString("datatype")))) {
                    continue;
                }
                tips.append(ResManager.loadKDString("“字段”", "FAFDataServiceSaveValidator_1", "fi-psa-opplugin", new Object[0])).append("、");
            }
            // Group rows are checked only for sources "0" and "2".
            if ("0".equals(dataSource) || "2".equals(dataSource)) {
                DynamicObjectCollection groupCollection = newEntity.getDynamicObjectCollection("entry_group");
                for (DynamicObject entry : groupCollection) {
                    // A group row passes when fully empty, or when groupfield and effect are set.
                    // The inner test adds one more rule: effect "1" also needs an aggregate type.
                    // So groupfield set, effect "1" and a blank aggregatetype adds a tip, while a
                    // fully empty row passes because its effect is not "1".
                    if ((StringUtils.isBlank(entry.getString("groupfield")) && StringUtils.isBlank(entry.getString("effect")) && StringUtils.isBlank(entry.getString("aggregatetype"))) || (!StringUtils.isBlank(entry.getString("groupfield")) && !StringUtils.isBlank(entry.getString("effect")))) {
                        if (!"1".equals(entry.getString("effect")) || !StringUtils.isBlank(entry.getString("aggregatetype"))) {
                            continue;
                        }
                    }
                    tips.append(ResManager.loadKDString("“分组”", "FAFDataServiceSaveValidator_2", "fi-psa-opplugin", new Object[0])).append("、");
                }
            }

            if ("1".equals(dataSource)) {
                DynamicObjectCollection filterCollection = newEntity.getDynamicObjectCollection("entry_filter");
                for (DynamicObject entry : filterCollection) {
                    // A filter row passes when it is fully empty, or when it has a dimension and a
                    // compare type; valuetext is not required in that case.
                    if ((entry.getDynamicObject("dimension") == null && StringUtils.isBlank(entry.getString("comparetype")) && StringUtils.isBlank(entry.getString("valuetext"))) || (entry.getDynamicObject("dimension") != null && !StringUtils.isBlank(entry.getString("comparetype")))) {
                        continue;
                    }
                    tips.append(ResManager.loadKDString("“过滤”", "FAFDataServiceSaveValidator_3", "fi-psa-opplugin", new Object[0])).append("、");
                }
            }

            DynamicObjectCollection sortCollection = newEntity.getDynamicObjectCollection("entry_sort");
            for (DynamicObject entry : sortCollection) {
                // A sort row needs both a sort field and a direction; any other row adds a tip.
                if (StringUtils.isBlank(entry.getString("sortfield")) || StringUtils.isBlank(entry.getString("sort"))) {
                    tips.append(ResManager.loadKDString("“排序”", "FAFDataServiceSaveValidator_4", "fi-psa-opplugin", new Object[0])).append("、");
                }
            }

            if (tips.length() > 0) {
                // substring drops the trailing separator. Returning here means no query runs while
                // the entries are malformed.
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("查询条件%s页签语法有误，请修改。", "FAFDataServiceSaveValidator_0", "fi-psa-opplugin", new Object[0]), tips.substring(0, tips.length() - 1)));
                return;
            }

            //保存、数据查询前额外校验
            if (!"save".equals(operateKey) && !"datasearch".equals(operateKey)) {
                return;
            }

            //校验字段取值是合法的
            DataServiceQueryDTO queryDTO = DataServiceQueryDTO.buildDataServiceQueryDTO(newEntity);
            // With no fields to convert there is nothing to verify, so no query is run.
            if (queryDTO == null || queryDTO.getChangeFieldTypeMap().isEmpty()) {
                return;
            }
            Map<String, DataServiceTypeEnum> changeFieldTypeMap = queryDTO.getChangeFieldTypeMap();
            Map<String, String> fieldNameMap = queryDTO.getFieldNameMap();
            if ("0".equals(dataSource) || "2".equals(dataSource)) {
                ORM orm = ORM.create();
                // Selects only the fields that need conversion, joined with commas, and restricts
                // rows with the DTO's filter.
                dataSet = orm.queryDataSet("kd.fi.psa.dataservice.FAFDataServicePreviewListPlugin", queryDTO.getEntityNumber(), String.join(",", queryDTO.getChangeFieldTypeMap().keySet()), new QFilter[]{queryDTO.getqFilter()}, null);
            } else if ("1".equals(dataSource)) {
                Map<String, Object> mixParams = new HashMap<>(10);
                // A non-blank return is an error message. It is thrown as KDBizException, which
                // the outer catch logs and wraps again.
                String filled = DataServiceQueryHelper.fillDimensionSetting(mixParams, newEntity, queryDTO.getModelOrIndexId(), false);
                if (StringUtils.isNotBlank(filled)) {
                    throw new KDBizException(filled);
                }
                mixParams.put("pkValue", queryDTO.getModelOrIndexId());
                mixParams.put("comparisontype", newEntity.getString("comparisontypes"));
                mixParams.put("includeProcess", Boolean.FALSE.toString());
                queryDTO.setMixParams(mixParams);
                dataSet = DataServiceQueryHelper.getDataServiceDataSet(queryDTO, false);
            }

            // Also covers the helper returning no DataSet.
            if (dataSet == null) {
                return;
            }

            RowMeta sourceRowMeta = dataSet.getRowMeta();
            // DATETIME and DATE values that are not dates must match this pattern exactly, with no
            // trailing text.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The raw values array shares its index order with the row meta fields. Converted
                // values are written back into it only to prove they convert; nothing else reads
                // them.
                Object[] rowValues = ((AbstractRow) row).values();
                if (changeFieldTypeMap == null || changeFieldTypeMap.isEmpty()) {
                    continue;
                }
                Field[] fields = sourceRowMeta.getFields();
                for (int i = 0; i < fields.length; i++) {
                    Field field = fields[i];
                    String name = field.getName();
                    // Fields not named in the map are left unchecked.
                    if (changeFieldTypeMap.get(name) == null) {
                        continue;
                    }
                    Object rowValue = rowValues[i];
                    // Null values are never converted and so never fail.
                    if (rowValue != null) {
                        try {
                            switch (changeFieldTypeMap.get(name)) {
                                case STRING:
                                    rowValues[i] = rowValue.toString();
                                    break;
                                case NUMBER:
                                    // For example "12.5" converts, while "abc" throws
                                    // NumberFormatException and reaches the catch below.
                                    rowValues[i] = new BigDecimal(rowValue.toString());
                                    break;
                                case INT:
                                    // Strict integer parsing: "12.0" or any value outside the int
                                    // range fails.
                                    rowValues[i] = Integer.parseInt(rowValue.toString());
                                    break;
                                case BOOLEAN:
                                    // parseBoolean never throws; any text other than a
                                    // case-insensitive "true" becomes false.
                                    rowValues[i] = Boolean.parseBoolean(rowValue.toString());
                                    break;
                                case DATETIME:
                                    // Converted through the JVM's default time zone.
                                    LocalDateTime localDateTime = toLocalDateTime(rowValues[i], formatter);
                                    rowValues[i] = Timestamp.from(localDateTime.atZone(ZoneId.systemDefault()).toInstant());
                                    break;
                                case DATE:
                                    LocalDateTime localDate = toLocalDateTime(rowValues[i], formatter);
                                    // Truncates to midnight so that only the date part is kept.
                                    LocalDateTime with = localDate.with(LocalTime.of(0, 0, 0));
                                    rowValues[i] = Timestamp.from(with.atZone(ZoneId.systemDefault()).toInstant());
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            // Only the first failing value is reported. The message names the
                            // field through fieldNameMap and falls back to the raw name only when
                            // the map itself is null. The wording depends on whether the operation
                            // is save or datasearch.
                            logger.error("fi-psa-dataservice FAFDataServiceSaveValidator:" + ExceptionUtils.getExceptionStackTraceMessage(e));
                            if ("save".equals(operateKey)) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("保存失败，“%S”字段的数据类型转换失败，请修改数据类型。", "FAFDataServiceSaveValidator_5", "fi-psa-business", new Object[0]), fieldNameMap == null ? name : fieldNameMap.get(name)));
                            } else {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("数据查询失败，“%S”字段的数据类型转换失败，请修改数据类型。", "FAFDataServiceSaveValidator_7", "fi-psa-business", new Object[0]), fieldNameMap == null ? name : fieldNameMap.get(name)));
                            }
                            // Stops scanning the remaining fields and rows; finally still closes
                            // the DataSet.
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches everything else, including the KDBizException thrown after
            // fillDimensionSetting.
            logger.error("MACC-FAF-DATASERVICE:" + e.getMessage(), e);
            // Rethrown with an empty error code, which aborts validation of any entities still
            // waiting.
            throw new KDBizException(new ErrorCode("", e.getMessage()), e.getMessage(), e);
        } finally {
            // Runs on every path, including the early returns inside the try.
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /** A date value is used directly; any other value's string form must match the pattern. */
    private static LocalDateTime toLocalDateTime(Object value, DateTimeFormatter formatter) {
        return value instanceof java.util.Date
                ? new Timestamp(((java.util.Date) value).getTime()).toLocalDateTime()
                : LocalDateTime.parse(value.toString(), formatter);
    }
}
