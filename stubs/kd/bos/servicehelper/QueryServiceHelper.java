// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Queries the stored objects; result rows hold the selected fields under their names as written. */
public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
		List<String> fields = InMemoryStore.fields(selectFields);
		DynamicObjectType type = new DynamicObjectType(entityName);
		DynamicObjectCollection result = new DynamicObjectCollection(type);
		for (Object[] row : InMemoryStore.query(entityName, fields, filters)) {
			DynamicObject obj = new DynamicObject(type);
			for (int i = 0; i < row.length; i++) {
				obj.set(fields.get(i), row[i]);
			}
			result.add(obj);
		}
		return result;
	}

	/** The first row of the query, or null. */
	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = query(entityName, selectFields, filters);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return !InMemoryStore.query(entityName, List.of("id"), filters).isEmpty();
	}

	public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		List<String> fields = InMemoryStore.fields(selectFields);
		return new DataSet(new RowMeta(fields.toArray(new String[0])), InMemoryStore.query(entityName, fields, filters));
	}
}
