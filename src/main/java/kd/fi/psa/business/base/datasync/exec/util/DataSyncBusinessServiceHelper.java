/*
 * Prepares summary rows of a model table for insertion with the period's calculation.
 */
package kd.fi.psa.business.base.datasync.exec.util;

import kd.bos.algox.RowX;
import kd.fi.psa.business.base.datasync.exec.data.DataExecCalculate;

public class DataSyncBusinessServiceHelper {

    /** Fills the row's period and measures, so that the row adds them to the summary. */
    public static void calcRowX(RowX rowX, DataExecCalculate calculate) {
        calculate.calculate(rowX, false);
    }

    /** Fills the row as the offsetting counterpart of calcRowX: its measures negated. */
    public static void negateRowX(RowX rowX, DataExecCalculate calculate) {
        calculate.calculate(rowX, true);
    }
}
