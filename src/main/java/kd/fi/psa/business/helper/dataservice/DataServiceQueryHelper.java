/*
 * Reads the data of an index (psa_fasindex) for a data service: the index has the dimensions of the
 * model it is built on (modeltype "0" the analysis model, "1" the index model), and its data are the
 * rows of that model's entity, its dimension fields and the field of its aggregated measure.
 */
package kd.fi.psa.business.helper.dataservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.common.base.model.anasystem.Dimension;

public class DataServiceQueryHelper {

    /**
     * Puts the dimension settings of the data service's filter rows (mixParams "dimensionSetting",
     * one filter a row) for the index. Returns an error text when a row names a dimension the index
     * lacks; else null.
     */
    public static String fillDimensionSetting(Map<String, Object> mixParams, DynamicObject dataService, Long indexId, boolean necessity) {
        Map<Long, String> fields = getDimensionFields(FAFIndexDynamicObject.loadModel(BusinessDataServiceHelper.loadSingle(indexId, "psa_fasindex")));
        List<QFilter> settings = new ArrayList<>();
        for (DynamicObject row : dataService.getDynamicObjectCollection("entry_filter")) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (dimension == null) {
                continue;
            }
            String field = fields.get(dimension.getLong("id"));
            if (field == null) {
                return String.format(ResManager.loadKDString("指标不包含过滤条件中的维度“%s”。", "DataServiceQueryHelper_0", "fi-psa-business"), dimension.getString("name"));
            }
            settings.add(buildFilter(row, field));
        }
        mixParams.put("dimensionSetting", settings);
        return null;
    }

    /** The data of the index (mixParams "pkValue") within the dimension settings. */
    @SuppressWarnings("unchecked")
    public static DataSet getDataServiceDataSet(DataServiceQueryDTO queryDTO, boolean distinct) {
        Map<String, Object> mixParams = queryDTO.getMixParams();
        DynamicObject index = BusinessDataServiceHelper.loadSingle(mixParams.get("pkValue"), "psa_fasindex");
        DynamicObject model = FAFIndexDynamicObject.loadModel(index);
        List<String> fields = new ArrayList<>(getDimensionFields(model).values());
        if (index.getDynamicObject("aggmeasure") != null) {
            fields.add(index.getString("aggmeasure.number"));
        }
        List<QFilter> settings = (List<QFilter>) mixParams.get("dimensionSetting");
        return ORM.create().queryDataSet("kd.fi.psa.dataservice.DataServiceQueryHelper", model.getString("entitynumber"), String.join(",", fields),
                settings.toArray(new QFilter[0]), null);
    }

    /** The field of each dimension in the model's entity: an analysis model's is the dimension number, an index model's its fieldnumber. */
    static Map<Long, String> getDimensionFields(DynamicObject model) {
        boolean indexModel = "psa_indexmodel".equals(model.getDataEntityType().getName());
        Map<Long, String> fields = new LinkedHashMap<>();
        for (DynamicObject row : model.getDynamicObjectCollection(indexModel ? "dimensionentry" : "dimension_entry")) {
            fields.put(row.getLong("dimension_id"), indexModel ? row.getString("fieldnumber") : row.getString("dimension.number"));
        }
        return fields;
    }

    /**
     * The filter of a filter row on the dimension's field: comparetype is the compare sign ("in",
     * "not in") and valueids_tag the JSON array of the chosen members, taken as member keys of a
     * database dimension; null when no member is chosen.
     */
    static QFilter buildFilter(DynamicObject row, String field) {
        String tag = row.getString("valueids_tag");
        if (StringUtils.isBlank(tag)) {
            return null;
        }
        Dimension dimension = new Dimension(row.getLong("dimension_id"));
        List<Object> values = new ArrayList<>();
        for (String value : JSON.parseArray(tag, String.class)) {
            values.add(dimension.getDimensionType().isDataBaseType() ? dimension.parseDimPKValue(value) : value);
        }
        return new QFilter(field, row.getString("comparetype"), values);
    }
}
