/*
 * Builds the objects that data synchronization works with from stored or incoming records.
 */
package kd.fi.psa.business.base.datasync;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncModel;
import kd.fi.psa.business.base.datasync.exec.data.DataSyncSchema;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;

public class BusinessDynamicObjectFactory {

    /** The stored analysis model modelId. */
    public static DataSyncModel createDataSyncModel(Long modelId) {
        return new DataSyncModel(ModelBusinessDynamic.create(modelId));
    }

    /** The analysis model as the record given (psa_analysismodel) holds it. */
    public static DataSyncModel createDataSyncModel(DynamicObject model) {
        return new DataSyncModel(ModelBusinessDynamic.create(model));
    }

    /** A sync schema (psa_syncdataschema) with its stored data source and analysis model. */
    public static DataSyncSchema<DataSource> createDataSyncSchema(DynamicObject schema) {
        return new DataSyncSchema<>(new DataSource(schema.getDynamicObject("datasource").getLong("id")),
                createDataSyncModel(schema.getDynamicObject("analysismodel").getLong("id")),
                schema.getDynamicObjectCollection("dimensionmapentry"));
    }
}
