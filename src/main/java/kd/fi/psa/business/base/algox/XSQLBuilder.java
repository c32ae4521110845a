/*
 * An insert into a model table: one parameter per field (column "f_" + field) and f_count 1 for
 * the row, run on the route of the model's database.
 */
package kd.fi.psa.business.base.algox;

import java.util.StringJoiner;

public class XSQLBuilder {

    private final String tableName;

    private final String[] fields;

    private final String routeKey;

    public XSQLBuilder(String tableName, String[] fields, String routeKey) {
        this.tableName = tableName;
        this.fields = fields;
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String toSQL() {
        StringJoiner columns = new StringJoiner(", ");
        StringJoiner values = new StringJoiner(", ");
        for (String field : fields) {
            columns.add("f_" + field);
            values.add("?");
        }
        return "insert into " + tableName + " (" + columns + ", f_count) values (" + values + ", 1)";
    }
}
