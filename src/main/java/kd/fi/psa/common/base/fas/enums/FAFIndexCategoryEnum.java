/*
 * The category of an index (psa_fasindex.category); a composite index is computed by a formula
 * from other indexes.
 */
package kd.fi.psa.common.base.fas.enums;

public enum FAFIndexCategoryEnum {
    COMPOSITE("2");

    private final String code;

    FAFIndexCategoryEnum(String code) {
        this.code = code;
    }

    public boolean eq(String category) {
        return code.equals(category);
    }
}
