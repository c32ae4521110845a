// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.algo.dataset;

import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/** A row of values, read by column name through its RowMeta. */
public class AbstractRow implements Row {
	private final RowMeta meta;
	private final Object[] values;

	public AbstractRow(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public Object[] values() {
		return values;
	}

	public Object get(String field) {
		int i = meta.getFieldIndex(field);
		if (i < 0) {
			throw new IllegalArgumentException("no field " + field);
		}
		return values[i];
	}

	@Override
	public Long getLong(String field) {
		Object v = get(field);
		return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString());
	}

	@Override
	public String getString(String field) {
		Object v = get(field);
		return v == null ? null : v.toString();
	}

	@Override
	public Date getDate(String field) {
		return (Date) get(field);
	}
}
