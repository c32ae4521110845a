/*
 * A data sync schema (psa_syncdataschema): the data source it reads, the analysis model it
 * fills and its dimension mapping rows.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.psa.business.base.datasource.dynamic.DataSource;

public class DataSyncSchema<T extends DataSource> {

    private final T dataSource;

    private final DataSyncModel syncModel;

    private final DynamicObjectCollection dimensionMapEntry;

    public DataSyncSchema(T dataSource, DataSyncModel syncModel, DynamicObjectCollection dimensionMapEntry) {
        this.dataSource = dataSource;
        this.syncModel = syncModel;
        this.dimensionMapEntry = dimensionMapEntry;
    }

    public T getDataSource() {
        return dataSource;
    }

    public DataSyncModel getSyncModel() {
        return syncModel;
    }

    /** The ids of the source dimensions of the mapping relationships the rows use. */
    public Set<Long> getAllMappingSourceDimension() {
        Set<Long> dimensionIds = new HashSet<>();
        for (DynamicObject row : dimensionMapEntry) {
            DynamicObject mapping = row.getDynamicObject("mappingrelationship");
            if (mapping != null && mapping.getDynamicObject("sourcedimension") != null) {
                dimensionIds.add(mapping.getDynamicObject("sourcedimension").getLong("id"));
            }
        }
        return dimensionIds;
    }
}
