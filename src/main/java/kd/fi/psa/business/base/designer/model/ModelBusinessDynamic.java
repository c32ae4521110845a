/*
 * An analysis model (psa_analysismodel) as its designer reads it: its entities, the fields of its
 * dimension and measure rows, its organization and time/period dimensions and the database its
 * physical table t_<entitynumber> lives in. saveTableChange brings that table in line with the
 * fields: column "f_" + field for each, plus f_createtime and f_count.
 */
package kd.fi.psa.business.base.designer.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.psa.business.base.bservice.system.Dimension;
import kd.fi.psa.common.base.designer.enums.DataBaseType;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.helper.FAFAnalysisModelHelper;

public class ModelBusinessDynamic {

    private final DynamicObject dynamic;

    private DataBaseType databaseType;

    private ModelBusinessDynamic(DynamicObject dynamic) {
        this.dynamic = dynamic;
        this.databaseType = DataBaseType.getEnum(dynamic.getString("databasetype"));
    }

    /** The model as the record given holds it. */
    public static ModelBusinessDynamic create(DynamicObject model) {
        return new ModelBusinessDynamic(model);
    }

    /** The stored model modelId. */
    public static ModelBusinessDynamic create(Object modelId) {
        return new ModelBusinessDynamic(FAFAnalysisModelHelper.loadAnalysisModel(modelId));
    }

    public long getId() {
        return dynamic.getLong("id");
    }

    public String getEntitynumber() {
        return dynamic.getString("entitynumber");
    }

    /** The detail (supplementary data) entity. */
    public String getTableNumber_d() {
        return getEntitynumber() + "_d";
    }

    public String getTableName() {
        return "t_" + getEntitynumber();
    }

    public DataBaseType getDataBaseType() {
        return databaseType;
    }

    public void setDatabaseType(DataBaseType databaseType) {
        this.databaseType = databaseType;
    }

    public boolean isCK() {
        return databaseType == DataBaseType.ClickHouse;
    }

    public DynamicObjectCollection getDimensionEntry() {
        return dynamic.getDynamicObjectCollection("dimension_entry");
    }

    public DynamicObjectCollection getMeasureEntry() {
        return dynamic.getDynamicObjectCollection("measure_entry");
    }

    public Dimension getOrgField() {
        return getNecessityField(DimensionNecessityEnum.ORG);
    }

    public Dimension getPeriodField() {
        return getNecessityField(DimensionNecessityEnum.PERIOD);
    }

    /** The field of the organization dimension. */
    public String getOrgNumber() {
        return getOrgField().getDynamic().getString("number");
    }

    /** The field of the time/period dimension. */
    public String getPeriodNumber() {
        return getPeriodField().getDynamic().getString("number");
    }

    /** The entity the time/period dimension's members live in, such as bd_period. */
    public String getPeriodEntityId() {
        return getPeriodField().getBaseEntityNumber();
    }

    /** The dimension of the row of that necessity; with no such row, one whose dynamic is null. */
    private Dimension getNecessityField(DimensionNecessityEnum necessity) {
        for (DynamicObject row : getDimensionEntry()) {
            if (necessity.getCode().equals(row.getString("necessity_dim"))) {
                return Dimension.create(row.get("dimension_id"));
            }
        }
        return Dimension.create(0L);
    }

    /** The fields in order, "id", the dimensions and the measures, with the SQL type of each column. */
    public Map<String, String> getFieldColumnTypes() {
        Map<String, String> types = new LinkedHashMap<>();
        types.put("id", "BIGINT");
        for (DynamicObject row : getDimensionEntry()) {
            DynamicObject dimension = row.getDynamicObject("dimension");
            types.put(dimension.getString("number"), dimensionColumnType(dimension.getString("dimensiontype")));
        }
        for (DynamicObject row : dynamic.getDynamicObjectCollection("measure_entry")) {
            types.put(row.getDynamicObject("measure").getString("number"), "DECIMAL(38,10)");
        }
        return types;
    }

    /**
     * Makes the model table hold one column per field. A missing table is created, and an empty one
     * with other columns made again. A table with rows and other columns is renamed to its _bak copy
     * and made again with the rows of the copy; only then is the answer true, so that the caller
     * waits for the copy before it releases the model.
     */
    public boolean saveTableChange() {
        DBRoute route = DBRoute.of(databaseType.getDBRoute());
        String table = getTableName();
        Map<String, String> columns = new LinkedHashMap<>();
        getFieldColumnTypes().forEach((field, type) -> columns.put("f_" + field.toLowerCase(), type));
        columns.put("f_createtime", "TIMESTAMP");
        columns.put("f_count", "BIGINT");
        Set<String> oldColumns = tableColumns(route, table);
        if (oldColumns.equals(columns.keySet())) {
            return false;
        }
        boolean hasRows = !oldColumns.isEmpty() && DB.query(route, "select count(*) from " + table, rs -> rs.next() && rs.getLong(1) > 0);
        if (hasRows) {
            DB.execute(route, "drop table if exists " + table + "_bak");
            DB.execute(route, "alter table " + table + " rename to " + table + "_bak");
        } else if (!oldColumns.isEmpty()) {
            DB.execute(route, "drop table " + table);
        }
        List<String> definitions = new ArrayList<>();
        columns.forEach((column, type) -> definitions.add(column + " " + type));
        DB.execute(route, "create table " + table + " (" + String.join(", ", definitions) + ")");
        if (hasRows) {
            oldColumns.retainAll(columns.keySet());
            String kept = String.join(", ", oldColumns);
            DB.execute(route, "insert into " + table + " (" + kept + ") select " + kept + " from " + table + "_bak");
        }
        return hasRows;
    }

    /** The SQL type of a dimension's column by its type (a code or the enum): a date, an enum text or a member key. */
    static String dimensionColumnType(Object dimensionType) {
        return FAFDimensionTypeEnum.DATE.eq(dimensionType) ? "TIMESTAMP" : FAFDimensionTypeEnum.DENUMS.eq(dimensionType) ? "VARCHAR(200)" : "BIGINT";
    }

    /** The lower-case column names of the table on the route; none when there is no such table. */
    static Set<String> tableColumns(DBRoute route, String table) {
        return DB.query(route, "select column_name from information_schema.columns where lower(table_name) = ?",
                new Object[]{table.toLowerCase()}, rs -> {
                    Set<String> names = new HashSet<>();
                    while (rs.next()) {
                        names.add(rs.getString(1).toLowerCase());
                    }
                    return names;
                });
    }
}
