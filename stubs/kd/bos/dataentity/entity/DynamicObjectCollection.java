// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry; rows removed from it are kept for getDeleteRows(). */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private final DynamicObjectType itemType;
	private final List<DynamicObject> deleteRows = new ArrayList<>();

	public DynamicObjectCollection(DynamicObjectType itemType) {
		this.itemType = itemType;
	}

	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}

	/** Adds a new row (primary key 0) and returns it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType);
		row.set("id", 0L);
		add(row);
		return row;
	}

	public List<DynamicObject> getDeleteRows() {
		return deleteRows;
	}

	@Override
	public DynamicObject remove(int index) {
		DynamicObject row = super.remove(index);
		deleteRows.add(row);
		return row;
	}

	@Override
	public boolean remove(Object row) {
		boolean removed = super.remove(row);
		if (removed) {
			deleteRows.add((DynamicObject) row);
		}
		return removed;
	}

	@Override
	public void clear() {
		deleteRows.addAll(this);
		super.clear();
	}
}
