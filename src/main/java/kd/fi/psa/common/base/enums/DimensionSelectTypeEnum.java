/*
 * How a dimension mapping row of a sync schema takes its value
 * (dimensionmapentry.dimensionselecttype).
 */
package kd.fi.psa.common.base.enums;

public enum DimensionSelectTypeEnum {
    SOURCE_DIMENSION("1"), CONSTANT("2"), MAPPING("3"), MAPPING_DIM("4");

    private final String code;

    DimensionSelectTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The value whose code is code, or null. */
    public static DimensionSelectTypeEnum getEnumByCode(String code) {
        for (DimensionSelectTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
