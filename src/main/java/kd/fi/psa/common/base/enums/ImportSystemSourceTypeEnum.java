/*
 * The system a dimension or measure was imported from (importsource); the codes agree with
 * OlapFromServiceEnum.
 */
package kd.fi.psa.common.base.enums;

public enum ImportSystemSourceTypeEnum {
    BCM("BCM"), EPM("EPM");

    private final String code;

    ImportSystemSourceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The value whose code is code, or null. */
    public static ImportSystemSourceTypeEnum getEnum(String code) {
        for (ImportSystemSourceTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
