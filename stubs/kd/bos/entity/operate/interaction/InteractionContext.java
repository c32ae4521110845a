// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

/** What an operation hands back to the form that started it. */
public class InteractionContext {
	private final Map<String, String> custShowParameter = new HashMap<>();

	public Map<String, String> getCustShowParameter() {
		return custShowParameter;
	}
}
