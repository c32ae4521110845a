/*
 * Reads data source configurations (psa_datasource).
 */
package kd.fi.psa.common.base.helper;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.base.model.impl.DataSourceConfigModel;

/**
 * Wraps a psa_datasource record loaded by id, so callers read its type and OLAP request parameters
 * through DataSourceConfigModel.
 */
public class FAFDataSourceConfigHelper {

    public static DataSourceConfigModel getDataSource(Long dataSourceId) {
        return new DataSourceConfigModel(BusinessDataServiceHelper.loadSingle(dataSourceId, "psa_datasource"));
    }
}
