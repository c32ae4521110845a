// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * The type of an entity (or of an entry's rows). It has no declared schema: it grows a property
 * for every name a value is set under, its kind taken from the value.
 */
public class DynamicObjectType {
	private final String name;
	private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public synchronized DataEntityPropertyCollection getProperties() {
		return new DataEntityPropertyCollection(properties.values());
	}

	public synchronized IDataEntityProperty getProperty(String name) {
		return properties.get(name);
	}

	/** The primary key "id"; an entity with no id set yet has a Long one, the platform's default. */
	public synchronized DynamicProperty getPrimaryKey() {
		DynamicProperty pk = (DynamicProperty) properties.get("id");
		if (pk == null || pk.getPropertyType() == null) {
			pk = new DynamicProperty("id");
			pk.setPropertyType(Long.class);
		}
		return pk;
	}

	/**
	 * Registers the property a value is set under; a plain property gives way to a more specific one, and
	 * takes its type from the first value (the id 0 of a new object does not count).
	 */
	public synchronized IDataEntityProperty register(String name, Object value) {
		IDataEntityProperty old = properties.get(name);
		if ("id".equals(name) && Long.valueOf(0L).equals(value)) {
			value = null;
		}
		if (old != null && (old.getClass() != DynamicProperty.class || value == null)) {
			return old;
		}
		DynamicProperty prop;
		if (value instanceof DynamicObjectCollection) {
			prop = new EntryProp(name, ((DynamicObjectCollection) value).getDynamicObjectType());
		} else if (value instanceof OrmLocaleValue) {
			prop = new MuliLangTextProp(name);
		} else if (old != null && ((DynamicProperty) old).getPropertyType() != null) {
			return old;
		} else {
			prop = new DynamicProperty(name);
		}
		prop.setPropertyType(value == null ? null : value.getClass());
		properties.put(name, prop);
		return prop;
	}
}
