// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.InMemoryStore;

public class DeleteServiceHelper {
	/** Removes the stored objects of the type; each item is an object or a primary key. */
	public static void delete(DynamicObjectType type, Object[] objectsOrPks) {
		for (Object o : objectsOrPks) {
			InMemoryStore.remove(type.getName(), o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
		}
	}

	/** Removes the stored objects of the entity that meet the filters. */
	public static void delete(String entityName, QFilter[] filters) {
		InMemoryStore.query(entityName, List.of("id"), filters).forEach(row -> InMemoryStore.remove(entityName, row[0]));
	}
}
