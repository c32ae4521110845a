// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The fields a plug-in needs loaded (the stand-in hands over whole objects, so it only collects them). */
public class PreparePropertysEventArgs {
	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
