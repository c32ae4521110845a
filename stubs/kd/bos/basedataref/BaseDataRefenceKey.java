// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.basedataref;

/** One kind of reference to an object: the entity whose objects hold it. */
public class BaseDataRefenceKey {
	private final String refEntityKey;

	public BaseDataRefenceKey(String refEntityKey) {
		this.refEntityKey = refEntityKey;
	}

	public String getRefEntityKey() {
		return refEntityKey;
	}
}
