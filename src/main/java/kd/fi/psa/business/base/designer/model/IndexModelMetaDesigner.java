/*
 * The physical side of an index model: delete drops the model's table where it exists.
 */
package kd.fi.psa.business.base.designer.model;

import kd.bos.db.DB;

public class IndexModelMetaDesigner {

    private final IndexModelBusinessDynamic model;

    private IndexModelMetaDesigner(IndexModelBusinessDynamic model) {
        this.model = model;
    }

    public static IndexModelMetaDesigner create(IndexModelBusinessDynamic model) {
        return new IndexModelMetaDesigner(model);
    }

    public void delete() {
        DB.execute(model.getDBRoute(), "drop table if exists " + model.getTableName());
    }
}
