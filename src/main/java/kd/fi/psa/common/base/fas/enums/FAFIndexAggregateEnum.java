/*
 * How an index aggregates its values (psa_fasindex.aggregate).
 */
package kd.fi.psa.common.base.fas.enums;

public enum FAFIndexAggregateEnum {
    COUNT("count"), LIST("list");

    private final String code;

    FAFIndexAggregateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
