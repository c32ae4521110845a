/*
 * Queries on analysis dimensions (psa_dimension).
 */
package kd.fi.psa.common.base.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FAFDimensionHelper {

    /** True when the stored dimension dimId is one the system preset (isdefault). */
    public static boolean isDefaultPresetDimension(Object dimId) {
        QFilter filter = new QFilter("id", "=", dimId);
        filter.and("isdefault", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("psa_dimension", new QFilter[]{filter});
    }
}
