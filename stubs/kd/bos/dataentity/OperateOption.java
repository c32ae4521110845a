// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Variables handed to an operation and its plug-ins and validators. */
public class OperateOption {
	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}

	public String getVariableValue(String name, String defaultValue) {
		return variables.getOrDefault(name, defaultValue);
	}

	public Map<String, String> getVariables() {
		return variables;
	}
}
