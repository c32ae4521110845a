/*
 * An index as its agent indexes read it: the dimensions (psa_dimension) of the model it is built
 * on, and among them its organization and time/period dimensions.
 */
package kd.fi.psa.business.base.fas.index.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FAFIndex {

    private final List<DynamicObject> dimensions;

    private final DynamicObject dimensionOrg;

    private final DynamicObject dimensionPeriod;

    public FAFIndex(List<DynamicObject> dimensions, DynamicObject dimensionOrg, DynamicObject dimensionPeriod) {
        this.dimensions = dimensions;
        this.dimensionOrg = dimensionOrg;
        this.dimensionPeriod = dimensionPeriod;
    }

    public List<DynamicObject> getDimensions() {
        return dimensions;
    }

    public DynamicObject getDimensionOrg() {
        return dimensionOrg;
    }

    public DynamicObject getDimensionPeriod() {
        return dimensionPeriod;
    }
}
