/*
 * The necessity of an agent index's dimension row (dimnesstype); the codes agree with
 * DimensionNecessityEnum.
 */
package kd.fi.psa.business.base.budget;

import kd.fi.psa.common.base.enums.DimensionNecessityEnum;

public enum AgentIndexDimNessEnum {
    ORG(DimensionNecessityEnum.ORG.getCode()), PERIOD(DimensionNecessityEnum.PERIOD.getCode());

    private final String code;

    AgentIndexDimNessEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
