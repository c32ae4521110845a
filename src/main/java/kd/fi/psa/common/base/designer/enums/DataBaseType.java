/*
 * The database that holds an analysis model's table (psa_analysismodel.databasetype), each with
 * the key of its DB route.
 */
package kd.fi.psa.common.base.designer.enums;

public enum DataBaseType {
    DEFAULT("0", "fas"), ClickHouse("1", "fas_ck");

    private final String code;

    private final String dbRoute;

    DataBaseType(String code, String dbRoute) {
        this.code = code;
        this.dbRoute = dbRoute;
    }

    public String getCode() {
        return code;
    }

    public String getDBRoute() {
        return dbRoute;
    }

    public boolean eq(DataBaseType type) {
        return this == type;
    }

    /** The type whose code is code; an empty code is the default database. */
    public static DataBaseType getEnum(String code) {
        for (DataBaseType value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return DEFAULT;
    }
}
