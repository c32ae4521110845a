// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
	/** Parses JSON; whole numbers in a list come back as Long, as the platform's ids are. */
	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String json, Class<T> type) {
		T value = JSON.parseObject(json, type);
		if (value instanceof List) {
			return (T) ((List<Object>) value).stream().map(v -> v instanceof Integer ? Long.valueOf((Integer) v) : v).collect(Collectors.toList());
		}
		return value;
	}
}
