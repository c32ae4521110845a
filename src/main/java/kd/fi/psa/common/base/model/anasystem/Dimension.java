/*
 * An analysis dimension (psa_dimension) as its members are read: the source entity the members
 * live in, the type of that entity's primary key and the filter that keeps the members of the
 * dimension's group.
 */
package kd.fi.psa.common.base.model.anasystem;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;

public class Dimension {

    /** The entity that holds the members of every assistant data dimension. */
    private static final String ASSISTANT_DATA_ENTITY = "bos_assistantdata_detail";

    private final DynamicObject dimensionDy;

    public Dimension(Long dimId) {
        this.dimensionDy = BusinessDataServiceHelper.loadSingle(dimId, "psa_dimension");
    }

    public DynamicObject getDimensionDy() {
        return dimensionDy;
    }

    public FAFDimensionTypeEnum getDimensionType() {
        return FAFDimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
    }

    /** The entity of the members: the assistant data entity, or the dimension source. */
    public String getSrcEntityNum() {
        if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(getDimensionType())) {
            return ASSISTANT_DATA_ENTITY;
        }
        return dimensionDy.getString("dimensionsource.id");
    }

    /** The member key given as text, as the primary key type of the source entity. */
    public Object parseDimPKValue(String value) {
        Class<?> pkType = EntityMetadataCache.getDataEntityType(getSrcEntityNum()).getPrimaryKey().getPropertyType();
        return pkType == String.class ? value : Long.valueOf(value);
    }

    /**
     * Keeps the members of the dimension's group: an assistant data dimension's group is its
     * assistant source, a base data dimension's group is matched on its typefield. With no group
     * all members are kept (null).
     */
    public QFilter buildTypeQFilter() {
        if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(getDimensionType())) {
            return new QFilter("group", "=", dimensionDy.get("assistantsource_id"));
        }
        String typeField = dimensionDy.getString("typefield");
        Object group = dimensionDy.get("group_id");
        if (typeField == null || typeField.isEmpty() || group == null) {
            return null;
        }
        return new QFilter(typeField, "=", group);
    }
}
