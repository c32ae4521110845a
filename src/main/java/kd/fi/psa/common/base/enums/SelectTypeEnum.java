/*
 * How a measure mapping row of a sync schema takes its value (measuremapentry.selecttype).
 */
package kd.fi.psa.common.base.enums;

public enum SelectTypeEnum {
    MEASUREFIELD("1"), CONSTANT("2"), CONDITION("3"), DIMMEASUREFIELD("4"), COL2ROW("5");

    private final String code;

    SelectTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The value whose code is code, or null. */
    public static SelectTypeEnum getEnum(String code) {
        for (SelectTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
