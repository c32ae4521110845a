/*
 * Adds a save validator to the operation and gives it the name of the entity type being saved
 * through setEntityKey.
 */
package kd.fi.psa.opplugin.system.datasource;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class DataSourceSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		final String entityKey = this.billEntityType.getName();
		DataSourceSaveValidator val = new DataSourceSaveValidator();
		val.setEntityKey(entityKey);
		e.addValidator(val);
	}
}
