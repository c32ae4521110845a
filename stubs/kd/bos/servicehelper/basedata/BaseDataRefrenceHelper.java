// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.servicehelper.InMemoryStore;

/** Finds the stored objects that reference an object. */
public class BaseDataRefrenceHelper {
	public static boolean isRefrenced(String entityName, Object pk) {
		return !getAllRefs(entityName, pk).isEmpty();
	}

	public static List<BaseDataRefenceKey> getAllRefs(String entityName, Object pk) {
		return InMemoryStore.references(entityName, pk);
	}
}
