// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

public class SaveServiceHelper {
	/** Gives new objects (id 0 or null) and their entry rows ids, stores copies and marks the objects as from the database. */
	public static void save(DynamicObject[] dataEntities) {
		for (DynamicObject obj : dataEntities) {
			InMemoryStore.giveIds(obj);
			InMemoryStore.put(obj);
			obj.getDataEntityState().setFromDatabase(true);
		}
	}
}
