// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * The stand-in's database of data entities: copies of the saved objects, by entity name and primary key.
 * The service helpers, ORM and the operation runner read and write it; tests call {@link #clear()}.
 */
public class InMemoryStore {
	private static Map<String, Map<String, DynamicObject>> data = new HashMap<>();

	/** Empties the store, the entity types and every H2 database: call it before each test. */
	public static synchronized void clear() {
		data = new HashMap<>();
		EntityMetadataCache.clear();
		DB.dropAll();
	}

	/** Returns what puts the store back as it is now (the runner's rollback). */
	public static synchronized Runnable snapshot() {
		Map<String, Map<String, DynamicObject>> saved = new HashMap<>();
		data.forEach((entity, objects) -> saved.put(entity, new LinkedHashMap<>(objects)));
		return () -> {
			synchronized (InMemoryStore.class) {
				data = saved;
			}
		};
	}

	/** Gives the object, and the rows of its entries, ids from DB.genGlobalLongIds where the id is 0 or null. */
	public static void giveIds(DynamicObject obj) {
		if (obj.getPkValue() == null || "0".equals(QFilter.key(obj.getPkValue()))) {
			obj.set("id", DB.genGlobalLongIds(1)[0]);
		}
		obj.getValueMap().values().stream().filter(v -> v instanceof DynamicObjectCollection)
				.forEach(rows -> ((DynamicObjectCollection) rows).forEach(InMemoryStore::giveIds));
	}

	public static synchronized void put(DynamicObject obj) {
		data.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(QFilter.key(obj.getPkValue()), copy(obj, null));
	}

	public static synchronized void remove(String entity, Object pk) {
		data.getOrDefault(entity, new HashMap<>()).remove(QFilter.key(pk));
	}

	/** A copy of the stored object marked as from the database, its references read afresh from the store; null if none. */
	public static synchronized DynamicObject load(String entity, Object pk) {
		DynamicObject stored = find(entity, pk);
		if (stored == null) {
			return null;
		}
		DynamicObject copy = copy(stored, new HashSet<>(Set.of(entity + "#" + QFilter.key(pk))));
		copy.getDataEntityState().setFromDatabase(true);
		return copy;
	}

	/**
	 * The values of the fields of every stored object of the entity that meets the filters. A field
	 * through an entry ("entry.field") gives one row per entry row; a reference gives its primary key.
	 */
	public static synchronized List<Object[]> query(String entity, List<String> fields, QFilter[] filters) {
		List<QFilter> qfs = filters == null ? List.of() : Arrays.stream(filters).filter(Objects::nonNull).toList();
		List<String> used = new ArrayList<>(fields);
		qfs.forEach(f -> used.addAll(f.getProperties()));
		List<Object[]> rows = new ArrayList<>();
		for (DynamicObject obj : data.getOrDefault(entity, new HashMap<>()).values()) {
			Map<String, List<DynamicObject>> entries = new LinkedHashMap<>();
			for (String field : used) {
				if (obj.get(field.split("\\.")[0]) instanceof DynamicObjectCollection c) {
					entries.putIfAbsent(field.split("\\.")[0], c.isEmpty() ? Collections.singletonList(null) : c);
				}
			}
			List<Map<String, DynamicObject>> combos = new ArrayList<>(List.of(new HashMap<>()));
			for (Map.Entry<String, List<DynamicObject>> entry : entries.entrySet()) {
				List<Map<String, DynamicObject>> next = new ArrayList<>();
				for (Map<String, DynamicObject> combo : combos) {
					for (DynamicObject row : entry.getValue()) {
						Map<String, DynamicObject> more = new HashMap<>(combo);
						more.put(entry.getKey(), row);
						next.add(more);
					}
				}
				combos = next;
			}
			for (Map<String, DynamicObject> combo : combos) {
				Function<String, Object> valueOf = field -> {
					int dot = field.indexOf('.');
					String head = dot < 0 ? field : field.substring(0, dot);
					if (!combo.containsKey(head)) {
						return obj.get(field);
					}
					DynamicObject row = combo.get(head);
					return row == null ? null : dot < 0 ? row.getPkValue() : row.get(field.substring(dot + 1));
				};
				if (qfs.stream().allMatch(f -> f.test(valueOf))) {
					rows.add(fields.stream().map(f -> plain(valueOf.apply(f))).toArray());
				}
			}
		}
		return rows;
	}

	/** One key per entity and field of the stored objects (other than the object itself) that reference the object. */
	public static synchronized List<BaseDataRefenceKey> references(String entity, Object pk) {
		Set<List<String>> found = new LinkedHashSet<>();
		String key = QFilter.key(pk);
		data.forEach((refEntity, objects) -> objects.forEach((refKey, obj) -> {
			if (!(refEntity.equals(entity) && refKey.equals(key))) {
				scan(obj, refEntity, entity, key, found);
			}
		}));
		return found.stream().map(ref -> new BaseDataRefenceKey(ref.get(0))).toList();
	}

	/** The field names of a select list such as "id, number,dimension.number". */
	public static List<String> fields(String selectFields) {
		return Arrays.stream(selectFields.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toList();
	}

	private static void scan(DynamicObject obj, String refEntity, String entity, String key, Set<List<String>> found) {
		obj.getValueMap().forEach((field, v) -> {
			if (v instanceof DynamicObjectCollection rows) {
				rows.forEach(row -> scan(row, refEntity, entity, key, found));
			} else if (v instanceof DynamicObject ref && ref.getDataEntityType().getName().equals(entity)
					&& key.equals(QFilter.key(ref.getPkValue()))) {
				found.add(List.of(refEntity, field));
			}
		});
	}

	private static DynamicObject find(String entity, Object pk) {
		return data.getOrDefault(entity, new HashMap<>()).get(QFilter.key(pk));
	}

	private static Object plain(Object v) {
		if (v instanceof DynamicObject) {
			return ((DynamicObject) v).getPkValue();
		}
		return v instanceof OrmLocaleValue ? ((OrmLocaleValue) v).getLocaleValue() : v;
	}

	/** A deep copy; while loading, a reference to a stored object becomes a copy of the stored one. */
	private static DynamicObject copy(DynamicObject src, Set<String> loading) {
		DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
		src.getValueMap().forEach((name, v) -> copy.set(name, copyValue(v, loading)));
		return copy;
	}

	private static Object copyValue(Object v, Set<String> loading) {
		if (v instanceof DynamicObjectCollection rows) {
			DynamicObjectCollection copy = rows instanceof MulBasedataDynamicObjectCollection
					? new MulBasedataDynamicObjectCollection(rows.getDynamicObjectType()) : new DynamicObjectCollection(rows.getDynamicObjectType());
			rows.forEach(row -> copy.add(copy(row, loading)));
			return copy;
		}
		if (v instanceof DynamicObject ref) {
			String key = ref.getDataEntityType().getName() + "#" + QFilter.key(ref.getPkValue());
			DynamicObject stored = loading == null ? null : find(ref.getDataEntityType().getName(), ref.getPkValue());
			if (stored != null && loading.add(key)) {
				DynamicObject copy = copy(stored, loading);
				loading.remove(key);
				return copy;
			}
			return copy(ref, loading);
		}
		return v;
	}
}
