/*
 * The query a data service (psa_dataservice) configures: the entity its data is read from, the
 * fields whose data type is changed from the original one, its filter and the model or index it
 * reads.
 */
package kd.fi.psa.business.helper.dataservice;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.common.enums.DataServiceTypeEnum;

public class DataServiceQueryDTO {

    private String entityNumber;

    private Long modelOrIndexId;

    private QFilter qFilter;

    /** The changed fields (fieldname) and the type set for each. */
    private final Map<String, DataServiceTypeEnum> changeFieldTypeMap = new LinkedHashMap<>();

    /** The display name of each changed field. */
    private final Map<String, String> fieldNameMap = new HashMap<>();

    private Map<String, Object> mixParams;

    /**
     * The query of the data service; null when its data source ("0" analysis model, "1" index, "2"
     * index model) is not chosen.
     */
    public static DataServiceQueryDTO buildDataServiceQueryDTO(DynamicObject dataService) {
        String dataSource = dataService.getString("datasource");
        String ref = "0".equals(dataSource) ? "analysismodel" : "1".equals(dataSource) ? "fasindex" : "2".equals(dataSource) ? "indexmodel" : null;
        if (ref == null || dataService.getLong(ref + "_id") == 0) {
            return null;
        }
        DataServiceQueryDTO dto = new DataServiceQueryDTO();
        dto.modelOrIndexId = dataService.getLong(ref + "_id");
        // An index reads the entity of the model it is built on.
        DynamicObject model = "1".equals(dataSource) ? FAFIndexDynamicObject.loadModel(BusinessDataServiceHelper.loadSingle(dto.modelOrIndexId, "psa_fasindex"))
                : BusinessDataServiceHelper.loadSingle(dto.modelOrIndexId, "psa_" + ref);
        dto.entityNumber = model.getString("entitynumber");
        Map<Long, String> dimensionFields = DataServiceQueryHelper.getDimensionFields(model);
        for (DynamicObject row : dataService.getDynamicObjectCollection("entry_filter")) {
            String field = dimensionFields.get(row.getLong("dimension_id"));
            // A dimension the model lacks restricts nothing here; for an index
            // DataServiceQueryHelper.fillDimensionSetting reports it.
            if (field != null) {
                QFilter filter = DataServiceQueryHelper.buildFilter(row, field);
                dto.qFilter = dto.qFilter == null ? filter : dto.qFilter.and(filter);
            }
        }
        for (DynamicObject row : dataService.getDynamicObjectCollection("entry_field")) {
            String dataType = row.getString("datatype");
            if (StringUtils.isNotBlank(dataType) && !dataType.equals(row.getString("originaldatatype"))) {
                dto.changeFieldTypeMap.put(row.getString("fieldname"), DataServiceTypeEnum.getEnum(dataType));
                dto.fieldNameMap.put(row.getString("fieldname"), row.getString("displayname"));
            }
        }
        return dto;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getModelOrIndexId() {
        return modelOrIndexId;
    }

    public QFilter getqFilter() {
        return qFilter;
    }

    public Map<String, DataServiceTypeEnum> getChangeFieldTypeMap() {
        return changeFieldTypeMap;
    }

    public Map<String, String> getFieldNameMap() {
        return fieldNameMap;
    }

    public Map<String, Object> getMixParams() {
        return mixParams;
    }

    public void setMixParams(Map<String, Object> mixParams) {
        this.mixParams = mixParams;
    }
}
