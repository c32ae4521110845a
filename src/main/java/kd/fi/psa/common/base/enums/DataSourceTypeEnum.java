/*
 * The types of a data source (psa_datasource.datasource_type).
 */
package kd.fi.psa.common.base.enums;

public enum DataSourceTypeEnum {
    BCM("1"), EPM("2"), GLBALANCE("3"), TEMPPORARY("4"), INV_PERIODBALANCE("5");

    private final String code;

    DataSourceTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The value whose code is code, or null. */
    public static DataSourceTypeEnum getEnum(String code) {
        for (DataSourceTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
