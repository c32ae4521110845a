/*
 * A data source configuration (psa_datasource): its type and, for an OLAP source, the request
 * parameters of the BCM or EPM model it reads (modelid).
 */
package kd.fi.psa.common.base.model.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.common.base.enums.DataSourceTypeEnum;
import kd.fi.psa.common.base.olap.driver.bcm.BcmOlapRequestParam;
import kd.fi.psa.common.base.olap.driver.epm.EpmOlapRequestParam;

public class DataSourceConfigModel {

    private final DynamicObject dataSource;

    public DataSourceConfigModel(DynamicObject dataSource) {
        this.dataSource = dataSource;
    }

    public DataSourceTypeEnum getDataSourceTypeEnum() {
        return DataSourceTypeEnum.getEnum(dataSource.getString("datasource_type"));
    }

    /** A BcmOlapRequestParam or EpmOlapRequestParam by type; null for a source that is no OLAP one. */
    public Object getOlapRequestParam() {
        DataSourceTypeEnum type = getDataSourceTypeEnum();
        if (type == DataSourceTypeEnum.BCM) {
            return new BcmOlapRequestParam(dataSource.getLong("modelid"));
        }
        return type == DataSourceTypeEnum.EPM ? new EpmOlapRequestParam(dataSource.getLong("modelid")) : null;
    }
}
