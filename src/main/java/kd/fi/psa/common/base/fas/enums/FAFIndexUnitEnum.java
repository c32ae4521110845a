/*
 * The unit category of an index (psa_fasindex.unitcategory); money and quantity indexes name
 * their unit (a currency or a measure unit) in unit.
 */
package kd.fi.psa.common.base.fas.enums;

public enum FAFIndexUnitEnum {
    UNIT_MONEY("1"), UNIT_QUANTITY("2");

    private final String code;

    FAFIndexUnitEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
