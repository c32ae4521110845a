/*
 * Keeps a model's summary rows right when detail (supplementary) rows are deleted: each summary
 * row of the model table that a deleted row fed gets, as its measures, the sums of the detail
 * rows it keeps.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;

/**
 * Rebuilds the measures of each summary row that a deleted detail row fed, from the detail rows
 * that stay. It reads the model's measure numbers in order, then the summaryid of each deleted
 * row, giving each summary a sum of zero per measure. It then adds up the measures of the other
 * detail rows under those summaries and updates the model table by f_id in one batch. Nothing is
 * updated when no deleted row is found or the model has no measures.
 */
public class DataSyncDelete {

    private final ModelBusinessDynamic model;

    public DataSyncDelete(Long modelId) {
        this.model = ModelBusinessDynamic.create(modelId);
    }

    /**
     * The detail rows must still be stored when this runs, since their summaryid is read first;
     * once they are gone, nothing is updated.
     */
    public void batchUpdateSummaryMeasure(Set<Object> detailPkSet) {
        List<String> measures = new ArrayList<>();
        for (DynamicObject row : model.getMeasureEntry()) {
            measures.add(row.getDynamicObject("measure").getString("number"));
        }
        String detailEntity = model.getTableNumber_d();
        Map<Long, BigDecimal[]> sums = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(detailEntity, "summaryid", new QFilter("id", "in", detailPkSet).toArray())) {
            // Starting at zero means a summary that loses all its detail rows ends with zero
            // measures; several deleted rows under one summary just reset the same entry.
            BigDecimal[] zeros = new BigDecimal[measures.size()];
            Arrays.fill(zeros, BigDecimal.ZERO);
            sums.put(row.getLong("summaryid"), zeros);
        }
        if (sums.isEmpty() || measures.isEmpty()) {
            return;
        }
        QFilter keptFilter = new QFilter("summaryid", "in", sums.keySet()).and(new QFilter("id", "not in", detailPkSet));
        for (DynamicObject row : QueryServiceHelper.query(detailEntity, "summaryid," + String.join(",", measures), keptFilter.toArray())) {
            BigDecimal[] sum = sums.get(row.getLong("summaryid"));
            for (int i = 0; i < sum.length; i++) {
                Object value = row.get(measures.get(i));
                // A null measure adds nothing; kept values 5 and null give 5.
                sum[i] = value == null ? sum[i] : sum[i].add(new BigDecimal(value.toString()));
            }
        }
        List<Object[]> params = new ArrayList<>(sums.size());
        sums.forEach((summaryId, sum) -> {
            // Parameters follow the SQL order, with the measures first and the summary id last for
            // f_id: measures a and b with sums 3 and 0 for summary 7 give [3, 0, 7].
            Object[] values = Arrays.copyOf(sum, sum.length + 1, Object[].class);
            values[sum.length] = summaryId;
            params.add(values);
        });
        String sql = "update " + model.getTableName() + " set "
                + measures.stream().map(measure -> "f_" + measure + " = ?").collect(Collectors.joining(", ")) + " where f_id = ?";
        DB.executeBatch(DBRoute.of(model.getDataBaseType().getDBRoute()), sql, params);
    }
}
