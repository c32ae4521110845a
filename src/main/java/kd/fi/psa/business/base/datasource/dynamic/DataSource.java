/*
 * A stored data source (psa_datasource) as a sync schema reads it.
 */
package kd.fi.psa.business.base.datasource.dynamic;

import kd.fi.psa.common.base.enums.DataSourceTypeEnum;
import kd.fi.psa.common.base.helper.FAFDataSourceConfigHelper;
import kd.fi.psa.common.base.model.impl.DataSourceConfigModel;

public class DataSource {

    private final DataSourceConfigModel config;

    public DataSource(Long dataSourceId) {
        this.config = FAFDataSourceConfigHelper.getDataSource(dataSourceId);
    }

    public DataSourceTypeEnum getType() {
        return config.getDataSourceTypeEnum();
    }
}
