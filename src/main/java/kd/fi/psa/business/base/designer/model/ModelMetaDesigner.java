/*
 * The physical side of an analysis model on the route of its current database type: delete drops
 * the model table and its _bak copy where they exist.
 */
package kd.fi.psa.business.base.designer.model;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ModelMetaDesigner {

    private final ModelBusinessDynamic model;

    private ModelMetaDesigner(ModelBusinessDynamic model) {
        this.model = model;
    }

    public static ModelMetaDesigner create(ModelBusinessDynamic model) {
        return new ModelMetaDesigner(model);
    }

    public void delete() {
        DBRoute route = DBRoute.of(model.getDataBaseType().getDBRoute());
        DB.execute(route, "drop table if exists " + model.getTableName());
        DB.execute(route, "drop table if exists " + model.getTableName() + "_bak");
    }
}
