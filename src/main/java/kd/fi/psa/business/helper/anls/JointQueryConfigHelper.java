/*
 * Reads the stored joint query configs (psa_jointqueryconfig), which map a data source and account
 * pair to a report template.
 */
package kd.fi.psa.business.helper.anls;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class JointQueryConfigHelper {

    /** True when a config already maps the data source and account pair. */
    public static boolean exist(long dataSourceId, long accountId) {
        QFilter filter = new QFilter("datasource", "=", dataSourceId).and("account", "=", accountId);
        return QueryServiceHelper.exists("psa_jointqueryconfig", filter.toArray());
    }
}
