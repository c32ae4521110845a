/*
 * Finds the dimensions of an analysis model that are also among its measures: the system's
 * dimensions of the dimension rows whose number is the number of one of the system's measures of
 * the measure rows, as happens when both are imported from one source.
 */
package kd.fi.psa.business.base.system;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ModelFieldsValidator {

    private final Object systemId;

    private DynamicObjectCollection dimensionEntry;

    private DynamicObjectCollection measureEntry;

    public ModelFieldsValidator(Object systemId) {
        this.systemId = systemId;
    }

    public void setDimensionEntry(DynamicObjectCollection dimensionEntry) {
        this.dimensionEntry = dimensionEntry;
    }

    public void setMeasureEntry(DynamicObjectCollection measureEntry) {
        this.measureEntry = measureEntry;
    }

    /** The names of the dimensions found. */
    public List<String> validImportDimAndMeasure() {
        Set<String> measureNumbers = query("psa_measure", "measure", measureEntry).stream()
                .map(measure -> measure.getString("number")).collect(Collectors.toSet());
        return query("psa_dimension", "dimension", dimensionEntry).stream()
                .filter(dimension -> measureNumbers.contains(dimension.getString("number")))
                .map(dimension -> dimension.getString("name")).collect(Collectors.toList());
    }

    /** The system's stored records of the references field of the rows. */
    private DynamicObjectCollection query(String entity, String field, DynamicObjectCollection rows) {
        Set<Object> ids = rows.stream().map(row -> row.get(field + "_id")).collect(Collectors.toSet());
        return QueryServiceHelper.query(entity, "number,name",
                new QFilter("system", "=", systemId).and("id", "in", ids).toArray());
    }
}
