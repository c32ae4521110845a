/*
 * How a derived row of an agent index gets its values (derive_fetchtype): from a source index, or
 * calculated by the system (only preset types).
 */
package kd.fi.psa.common.base.enums;

public enum DeriveIndexFetchTypeEnum {
    FASINDEX("1"), SYSTEM_CALC("2");

    private final String code;

    DeriveIndexFetchTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
