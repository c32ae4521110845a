/*
 * A stored analysis measure (psa_measure), as the model validators read it.
 */
package kd.fi.psa.business.base.bservice.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Measure {

    private final DynamicObject dynamic;

    private Measure(Object measureId) {
        this.dynamic = BusinessDataServiceHelper.loadSingle(measureId, "psa_measure");
    }

    public static Measure create(Object measureId) {
        return new Measure(measureId);
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }
}
