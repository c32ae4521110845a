/*
 * The data types a data service field can be given (entry_field.datatype and originaldatatype).
 */
package kd.fi.psa.common.enums;

public enum DataServiceTypeEnum {
    STRING("string"), NUMBER("number"), INT("int"), BOOLEAN("boolean"), DATETIME("datetime"), DATE("date");

    private final String code;

    DataServiceTypeEnum(String code) {
        this.code = code;
    }

    public static DataServiceTypeEnum getEnum(String code) {
        for (DataServiceTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
