/*
 * Types of an analysis dimension, as stored in psa_dimension.dimensiontype. Database dimensions
 * (base data and assistant data) have members in a source entity.
 */
package kd.fi.psa.common.base.enums;

import kd.fi.psa.common.base.model.anasystem.Dimension;

public enum FAFDimensionTypeEnum {
    DATABASE("1"), ASSISTANTDATA("2"), DENUMS("3"), DATE("4");

    private final String code;

    FAFDimensionTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public boolean isDataBaseType() {
        return this == DATABASE || this == ASSISTANTDATA;
    }

    public static FAFDimensionTypeEnum getEnum(String code) {
        for (FAFDimensionTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /** True when type, a code, an enum or a dimension, is this type. */
    public boolean eq(Object type) {
        if (type instanceof Dimension) {
            return this == ((Dimension) type).getDimensionType();
        }
        return this == type || code.equals(type);
    }

    /** True when the dimension type of the scene, given as for eq, is this type. */
    public boolean eqScene(Object type) {
        return eq(type);
    }
}
