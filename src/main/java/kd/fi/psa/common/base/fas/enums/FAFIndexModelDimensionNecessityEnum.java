/*
 * The necessity of an index model's dimension row (dimensionentry.necessity); the codes agree
 * with DimensionNecessityEnum.
 */
package kd.fi.psa.common.base.fas.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;

public enum FAFIndexModelDimensionNecessityEnum {
    ORG(DimensionNecessityEnum.ORG.getCode()), PERIOD(DimensionNecessityEnum.PERIOD.getCode());

    private final String code;

    FAFIndexModelDimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** True when the dimension row is of this necessity. */
    public boolean eq(DynamicObject entry) {
        return code.equals(entry.getString("necessity"));
    }
}
