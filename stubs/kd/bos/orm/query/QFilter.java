// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition on a property ("=", "!=", "<>", "in", "not in"), and-ed with further conditions.
 * Values compare by value across Long, Integer and String; a reference compares by its primary key.
 */
public class QFilter {
	private final String property;
	private final String cp;
	private final Object value;
	private final List<QFilter> ands = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		this.property = property;
		this.cp = cp.trim().toLowerCase();
		this.value = value;
	}

	public QFilter and(String property, String cp, Object value) {
		return and(new QFilter(property, cp, value));
	}

	/** And-s another filter into this one (a null filter adds nothing) and returns this one. */
	public QFilter and(QFilter filter) {
		if (filter != null) {
			ands.add(filter);
		}
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] {this};
	}

	/** The properties this filter reads (stand-in: for the store's queries). */
	public List<String> getProperties() {
		List<String> names = new ArrayList<>(List.of(property));
		ands.forEach(f -> names.addAll(f.getProperties()));
		return names;
	}

	/** Whether the values that valueOf gives for the properties meet this filter (stand-in: for the store's queries). */
	public boolean test(Function<String, Object> valueOf) {
		String actual = key(valueOf.apply(property));
		boolean ok;
		switch (cp) {
			case "=":
				ok = Objects.equals(actual, key(value));
				break;
			case "!=":
			case "<>":
				ok = !Objects.equals(actual, key(value));
				break;
			case "in":
				ok = keys(value).contains(actual);
				break;
			case "not in":
				ok = !keys(value).contains(actual);
				break;
			default:
				throw new UnsupportedOperationException("QFilter operator " + cp);
		}
		return ok && ands.stream().allMatch(f -> f.test(valueOf));
	}

	private static List<String> keys(Object values) {
		Collection<?> c = values instanceof Collection ? (Collection<?>) values
				: values instanceof Object[] ? Arrays.asList((Object[]) values) : List.of(values);
		List<String> keys = new ArrayList<>();
		c.forEach(v -> keys.add(key(v)));
		return keys;
	}

	/** The form in which two values are compared: a reference by its key, numbers by their plain value. */
	public static String key(Object v) {
		if (v instanceof DynamicObject) {
			v = ((DynamicObject) v).getPkValue();
		}
		if (v instanceof Double || v instanceof Float) {
			v = BigDecimal.valueOf(((Number) v).doubleValue());
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).stripTrailingZeros().toPlainString();
		}
		return v == null ? null : v.toString();
	}
}
