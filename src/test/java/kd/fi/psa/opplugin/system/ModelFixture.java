/*
 * Builds stored records, dimensions, measures and unsaved analysis models for the system plug-in
 * tests. It also wraps running an operation, reading its errors and checking for a table. rec()
 * underlies dim() and measure(), and every record it returns is already saved, so it has a primary
 * key. model() returns an unsaved model whose rows reference saved dimensions and measures,
 * leaving the save to the operation under test.
 */
package kd.fi.psa.opplugin.system;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stored records and analysis models for the tests of the system plug-ins. */
public class ModelFixture {

    public static DynamicObject rec(String entity, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        // fieldValues alternates field name and value; an odd count reads past the end and throws,
        // and a key that is not a String fails the cast.
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        // Saved at once, so callers can use the primary key, e.g. as a reference in other records.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A dimension of system 1 whose members live in source; a group is set unless noGroup. */
    public static DynamicObject dim(String number, String source, String type, boolean noGroup) {
        // Each call also saves a bos_entityobject whose id and number are both source; group is 9
        // unless noGroup, in which case it is null.
        return rec("psa_dimension", "number", number, "name", number, "system", 1L, "dimensiontype", type,
                "dimensionsource", rec("bos_entityobject", "id", source, "number", source), "group", noGroup ? null : 9L);
    }

    public static DynamicObject measure(String number, Object... more) {
        // Saved once by rec() and again after the extra pairs are set, e.g. "measuretype", "2"
        // overriding the default "1".
        DynamicObject measure = rec("psa_measure", "number", number, "name", number, "system", 1L, "measuretype", "1");
        for (int i = 0; i < more.length; i += 2) {
            measure.set((String) more[i], more[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{measure});
        return measure;
    }

    /** A new model of system 1 with a row per dimension, necessities 1, 2, 3 then none, and a row per measure. */
    public static DynamicObject model(String entityNumber, List<DynamicObject> dims, DynamicObject... measures) {
        // Not saved here; the save operation under test stores it.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("psa_analysismodel");
        model.set("number", entityNumber);
        model.set("entitynumber", entityNumber);
        // Each call saves a new analysis system with id 1, matching the system 1L set on
        // dimensions and measures.
        model.set("analysis_system", rec("psa_anasystem", "id", 1L, "number", "s"));
        model.set("databasetype", "0");
        for (int i = 0; i < dims.size(); i++) {
            DynamicObject row = model.getDynamicObjectCollection("dimension_entry").addNew();
            row.set("dimension", dims.get(i));
            // Row indexes below 3 get necessity i + 1, so four dimensions get "1", "2", "3" and
            // "".
            row.set("necessity_dim", i < 3 ? String.valueOf(i + 1) : "");
            // Every row gets the field "number"; tests overwrite it to exercise the blank-field
            // rule.
            row.set("field_number_tag", "number");
        }
        for (DynamicObject measure : measures) {
            model.getDynamicObjectCollection("measure_entry").addNew().set("measure", measure);
        }
        return model;
    }

    public static OperationResult run(String op, String entity, AbstractOperationServicePlugIn plugIn, DynamicObject... objs) {
        // Unlike the other tests' run helpers, this one passes a fresh OperateOption instead of
        // null.
        return OperationServiceHelper.executeOperate(op, entity, objs, OperateOption.create(), plugIn);
    }

    /** The validation messages of the result, or its message when it has none. */
    public static List<String> errors(OperationResult result) {
        List<String> errors = result.getValidateResult().getAllErrorInfo().stream().map(e -> e.getMessage()).toList();
        // When there are no validation errors, the result message is returned as a one-element
        // list, and a null message becomes "null".
        return errors.isEmpty() ? List.of(String.valueOf(result.getMessage())) : errors;
    }

    public static boolean hasTable(String route, String table) {
        // Counts matching tables on the given route, ignoring case; any count above zero means the
        // table is present.
        return DB.query(DBRoute.of(route), "select count(*) from information_schema.tables where lower(table_name) = ?",
                new Object[]{table}, rs -> rs.next() && rs.getLong(1) > 0);
    }
}
