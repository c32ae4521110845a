/*
 * Dimension types as the agent index reads them; the codes agree with FAFDimensionTypeEnum.
 */
package kd.fi.psa.common.base.enums;

public enum DimensionTypeEnum {
    DATE(FAFDimensionTypeEnum.DATE.getCode());

    private final String code;

    DimensionTypeEnum(String code) {
        this.code = code;
    }

    /** The type whose code is code, or null. */
    public static DimensionTypeEnum getCode(String code) {
        for (DimensionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
