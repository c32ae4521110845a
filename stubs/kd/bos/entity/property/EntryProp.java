// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.property;

import java.util.Collection;
import java.util.function.Predicate;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry (a collection of rows) of an entity; it knows the type of its rows. */
public class EntryProp extends DynamicProperty {
	private final DynamicObjectType itemType;

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name);
		this.itemType = itemType;
	}

	public DynamicObjectType getItemType() {
		return itemType;
	}

	public String getDisplayName() {
		return getName();
	}

	/** Tells whether a value of this entry counts as empty (no rows). */
	public Predicate<Object> getValueComparator() {
		return value -> value == null || ((Collection<?>) value).isEmpty();
	}
}
