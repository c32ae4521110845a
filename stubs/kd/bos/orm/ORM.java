// Stand-in for the business platform API (kd.bos), written for this project; not the platform's code.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.InMemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORM {
	public static ORM create() {
		return new ORM();
	}

	/** The columns of the fields of a select list such as "id,org,period". */
	public RowMeta createRowMeta(String entityName, String selectFields) {
		return new RowMeta(InMemoryStore.fields(selectFields).toArray(new String[0]));
	}

	public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
		return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
	}
}
