// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * A data entity: values by property name, of an entity type that grows with the values set.
 * The primary key is "id". "x_id" reads the primary key of reference x, "a.b" reads through references.
 */
public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final DataEntityState state = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	/** The values set on this object, by property name (used by the stand-in's store to copy it). */
	public Map<String, Object> getValueMap() {
		return values;
	}

	public Object getPkValue() {
		return values.get("id");
	}

	/** Objects of one entity with the same given primary key (not 0) are the same record, as references compare. */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		String key = QFilter.key(getPkValue());
		return other instanceof DynamicObject o && type.getName().equals(o.type.getName())
				&& key != null && !"0".equals(key) && key.equals(QFilter.key(o.getPkValue()));
	}

	@Override
	public int hashCode() {
		return type.getName().hashCode();
	}

	public void set(String name, Object value) {
		type.register(name, value);
		values.put(name, value);
	}

	public Object get(String name) {
		if (values.containsKey(name)) {
			return values.get(name);
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object ref = get(name.substring(0, dot));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
		}
		if (name.endsWith("_id")) {
			Object ref = values.get(name.substring(0, name.length() - 3));
			return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : null;
		}
		return null;
	}

	public Object get(IDataEntityProperty property) {
		return get(property.getName());
	}

	public String getString(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof OrmLocaleValue) {
			return ((OrmLocaleValue) value).getLocaleValue();
		}
		return value == null ? null : value.toString();
	}

	public String getString(IDataEntityProperty property) {
		return getString(property.getName());
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null || value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
	}

	public int getInt(String name) {
		return (int) getLong(name);
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		}
		return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
	}

	public Date getDate(String name) {
		return (Date) get(name);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	/** The entry of that name; an entry not yet set is created empty. */
	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = get(name);
		if (value == null) {
			IDataEntityProperty prop = type.getProperty(name);
			DynamicObjectType itemType = prop instanceof EntryProp ? ((EntryProp) prop).getItemType() : new DynamicObjectType(name);
			value = new DynamicObjectCollection(itemType);
			set(name, value);
		}
		return (DynamicObjectCollection) value;
	}
}
