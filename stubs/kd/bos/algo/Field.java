// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.algo;

public class Field {
	private final String name;

	public Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
