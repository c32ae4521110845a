/*
 * A stored index (psa_fasindex) and the model it is built on: modeltype "0" an analysis model
 * (model), "1" an index model (getvmodel). getRoot gives the index with that model's dimensions.
 */
package kd.fi.psa.business.base.fas.index;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;

public class FAFIndexDynamicObject {

    private final DynamicObject dynamic;

    private FAFIndexDynamicObject(DynamicObject dynamic) {
        this.dynamic = dynamic;
    }

    public static FAFIndexDynamicObject create(Long indexId) {
        return new FAFIndexDynamicObject(BusinessDataServiceHelper.loadSingle(indexId, "psa_fasindex"));
    }

    /** The index with the dimension rows of its model; org and period are the ORG and PERIOD rows. */
    public FAFIndex getRoot() {
        boolean analysisModel = "0".equals(dynamic.getString("modeltype"));
        DynamicObject model = loadModel(dynamic);
        List<DynamicObject> dimensions = new ArrayList<>();
        DynamicObject org = null;
        DynamicObject period = null;
        for (DynamicObject row : model.getDynamicObjectCollection(analysisModel ? "dimension_entry" : "dimensionentry")) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            dimensions.add(dimension);
            String necessity = row.getString(analysisModel ? "necessity_dim" : "necessity");
            if (DimensionNecessityEnum.ORG.getCode().equals(necessity)) {
                org = dimension;
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity)) {
                period = dimension;
            }
        }
        return new FAFIndex(dimensions, org, period);
    }

    /** The model the index is built on: a psa_analysismodel (modeltype "0") or a psa_indexmodel (modeltype "1"). */
    public static DynamicObject loadModel(DynamicObject index) {
        return "0".equals(index.getString("modeltype")) ? BusinessDataServiceHelper.loadSingle(index.get("model_id"), "psa_analysismodel")
            : BusinessDataServiceHelper.loadSingle(index.get("getvmodel_id"), "psa_indexmodel");
    }
}
