/*
 * A stored analysis dimension (psa_dimension), as the model validators read it.
 */
package kd.fi.psa.business.base.bservice.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;

public class Dimension extends kd.fi.psa.common.base.model.anasystem.Dimension {

    private Dimension(Long dimId) {
        super(dimId);
    }

    public static Dimension create(Object dimId) {
        return new Dimension(Long.valueOf(String.valueOf(dimId)));
    }

    public DynamicObject getDynamic() {
        return getDimensionDy();
    }

    /** The number of the base data entity the dimension is bound to, such as bos_org. */
    public String getBaseEntityNumber() {
        return getDimensionDy().getString("dimensionsource.number");
    }

    public FAFDimensionTypeEnum getDimensiontype() {
        return getDimensionType();
    }
}
