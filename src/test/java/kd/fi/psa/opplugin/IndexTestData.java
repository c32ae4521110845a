/*
 * Builds, fills and stores records for the operation tests. obj makes a new record of an entity
 * and hands it to set, which reads kv as alternating field name and value pairs. row fills a new
 * row appended to an entry collection in the same way. save stores one record and returns it.
 * errors joins every validation message of an operation result with "|", so a test can compare
 * them as one string.
 */
package kd.fi.psa.opplugin;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Makes the records of the index tests. */
public class IndexTestData {

	public static DynamicObject obj(String entity, Object... kv) {
		return set(BusinessDataServiceHelper.newDynamicObject(entity), kv);
	}

	public static DynamicObject set(DynamicObject o, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		return o;
	}

	public static DynamicObject row(DynamicObject o, String entry, Object... kv) {
		return set(o.getDynamicObjectCollection(entry).addNew(), kv);
	}

	public static DynamicObject save(DynamicObject o) {
		SaveServiceHelper.save(new DynamicObject[]{o});
		return o;
	}

	/** A stored dimension of the type, its members in the source entity. */
	public static DynamicObject dim(String number, String type, String source) {
		// The dimension source is an unsaved bos_entityobject whose id and number are both the
		// source entity name.
		return save(obj("psa_dimension", "number", number, "dimensiontype", type, "dimensionsource", obj("bos_entityobject", "id", source, "number", source)));
	}

	public static String errors(OperationResult r) {
		return r.getValidateResult().getAllErrorInfo().stream().map(e -> e.getMessage()).collect(Collectors.joining("|"));
	}
}
