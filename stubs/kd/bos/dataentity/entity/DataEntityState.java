// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.dataentity.entity;

public class DataEntityState {
	private boolean fromDatabase;

	public boolean getFromDatabase() {
		return fromDatabase;
	}

	public void setFromDatabase(boolean fromDatabase) {
		this.fromDatabase = fromDatabase;
	}
}
