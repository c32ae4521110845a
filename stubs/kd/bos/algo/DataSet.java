// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.dataset.AbstractRow;

/** Rows read once, front to back, with a for-each loop or hasNext()/next(). */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
	private final RowMeta rowMeta;
	private List<Object[]> rows;
	private int next;

	public DataSet(RowMeta rowMeta, List<Object[]> rows) {
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	@Override
	public boolean hasNext() {
		return next < rows.size();
	}

	@Override
	public Row next() {
		return new AbstractRow(rowMeta, rows.get(next++));
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	/** The rows not yet read, each distinct row once. */
	public DataSet distinct() {
		Map<List<Object>, Object[]> distinct = new LinkedHashMap<>();
		rows.subList(next, rows.size()).forEach(row -> distinct.putIfAbsent(Arrays.asList(row), row));
		return new DataSet(rowMeta, new ArrayList<>(distinct.values()));
	}

	@Override
	public void close() {
		rows = List.of();
		next = 0;
	}
}
