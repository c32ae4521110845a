/*
 * Queries on analysis measures (psa_measure).
 */
package kd.fi.psa.common.base.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FAFMeasureHelper {

    /** True when the stored measure measureId is one the system preset (isdefault). */
    public static boolean isDefaultPresetMeasure(Object measureId) {
        QFilter filter = new QFilter("id", "=", measureId);
        filter.and("isdefault", "=", Boolean.TRUE);
        return QueryServiceHelper.exists("psa_measure", new QFilter[]{filter});
    }
}
