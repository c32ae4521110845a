/*
 * The calculation of a model's measures for one period: generateIndex finds the period and the
 * measures in a row layout, calculate puts the period in a row and rounds each measure to its
 * precision (an empty one is zero), negated for an offsetting row.
 */
package kd.fi.psa.business.base.datasync.exec.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class DataExecCalculate {

    private final String periodField;

    private final Object periodId;

    /** Measure field to its precision, in the model's order. */
    private final Map<String, Integer> measurePrecisions;

    private int periodIndex;

    private int[] measureIndexes;

    public DataExecCalculate(String periodField, Object periodId, Map<String, Integer> measurePrecisions) {
        this.periodField = periodField;
        this.periodId = periodId;
        this.measurePrecisions = measurePrecisions;
    }

    public void generateIndex(RowMeta rowMeta) {
        periodIndex = rowMeta.getFieldIndex(periodField);
        measureIndexes = measurePrecisions.keySet().stream().mapToInt(rowMeta::getFieldIndex).toArray();
    }

    public void calculate(RowX rowX, boolean negate) {
        Object[] values = rowX.values();
        values[periodIndex] = periodId;
        int i = 0;
        for (Integer precision : measurePrecisions.values()) {
            Object value = values[measureIndexes[i]];
            BigDecimal measure = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
            measure = measure.setScale(precision, RoundingMode.HALF_UP);
            values[measureIndexes[i++]] = negate ? measure.negate() : measure;
        }
    }
}
