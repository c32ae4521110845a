/*
 * Reads the stored common report configs (psa_commonconfig), one record per config type.
 */
package kd.fi.psa.business.helper.anls;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

public class CommonReportServiceHelper {

    /** The id of the stored config of each type. */
    public static Map<String, Long> getConfigMap() {
        Map<String, Long> map = new HashMap<>();
        for (DynamicObject config : QueryServiceHelper.query("psa_commonconfig", "id,type", null)) {
            map.put(config.getString("type"), config.getLong("id"));
        }
        return map;
    }
}
