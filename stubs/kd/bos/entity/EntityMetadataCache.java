// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of each entity, one per entity name, grown by the values set on its objects. */
public class EntityMetadataCache {
	private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

	public static DynamicObjectType getDataEntityType(String entityName) {
		return TYPES.computeIfAbsent(entityName, DynamicObjectType::new);
	}

	/** Forgets every type (stand-in: for tests). */
	public static void clear() {
		TYPES.clear();
	}
}
