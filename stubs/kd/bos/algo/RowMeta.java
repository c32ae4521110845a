// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.algo;

/** The named columns of a data set. */
public class RowMeta {
	private final Field[] fields;

	public RowMeta(String[] names) {
		fields = new Field[names.length];
		for (int i = 0; i < names.length; i++) {
			fields[i] = new Field(names[i]);
		}
	}

	public Field[] getFields() {
		return fields;
	}

	/** The column's index, -1 when there is no such column. */
	public int getFieldIndex(String name) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getName().equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}
}
