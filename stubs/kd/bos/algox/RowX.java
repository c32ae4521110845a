// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.algox;

import kd.bos.algo.dataset.AbstractRow;

/** A row of values to be written, in the column order of the RowMeta it goes with. */
public class RowX extends AbstractRow {
	public RowX(Object[] values) {
		super(null, values);
	}
}
