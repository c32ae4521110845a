/*
 * The necessity of an analysis model's dimension row (dimension_entry.necessity_dim).
 */
package kd.fi.psa.common.base.enums;

public enum DimensionNecessityEnum {
    ORG("1"), PERIOD("2"), ACCOUNT("3");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
