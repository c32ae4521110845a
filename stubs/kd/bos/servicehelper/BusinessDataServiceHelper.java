// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/** Makes new data entities and loads copies of stored ones (marked as from the database). */
public class BusinessDataServiceHelper {
	/** A new object of the entity, primary key 0. */
	public static DynamicObject newDynamicObject(String entityName) {
		DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
		obj.set("id", 0L);
		return obj;
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return InMemoryStore.load(type.getName(), pk);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return InMemoryStore.load(entityName, pk);
	}

	/** The first stored object that meets the filters, or null. */
	public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
		List<Object[]> rows = InMemoryStore.query(entityName, List.of("id"), filters);
		return rows.isEmpty() ? null : InMemoryStore.load(entityName, rows.get(0)[0]);
	}
}
