/*
 * Checks a single dimension member permission scheme before save or enable. Each member scope row
 * must have a permission type when its data permission type needs one, and a member range when a
 * permission type is set. No other enabled scheme of the same system may cover any of its
 * permission objects. The static exist query is also called directly by the save plugin inside its
 * transaction.
 */
package kd.fi.psa.opplugin.bservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.common.base.bservice.perm.DataPermTypeEnum;
import kd.fi.psa.common.base.common.FAFUtils;

public class DimensionMemberPermSaveValidator extends AbstractValidator {

    /**
     * This flag only picks the wording of the conflict header; the enable plugin sets it to false.
     */
    private boolean isSave = true;

    /**
     * @param dataEntity 保存或启用的对象
     * @return 存在重复的方案提示信息
     */
    public static List<String> exist(DynamicObject dataEntity) {
        // A match is another scheme with the same system, the enabled flag set and at least one
        // shared permission object id. The scheme itself is dropped by comparing its id with this
        // entity's key, so a stored scheme never conflicts with itself.
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("permobjectentity");
        Set<String> set = collection.stream().map(e -> e.getString("permobjectid")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("system", "=", dataEntity.getLong("system_id")).and("enable", "=", "1").and("permobjectentity.permobjectid", "in", set);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("psa.perm.dataset", "psa_dimmemberperm", "id,number,permobjectentity.objectname", qFilter.toArray(), null)) {
            List<String> list = new ArrayList<>();
            for (Row row : dataSet) {
                if (Objects.equals(row.getLong("id"), dataEntity.getPkValue())) {
                    continue;
                }
                // One message is built per returned row, holding the scheme number and the object
                // name.
                list.add(String.format(ResManager.loadKDString("方案编号：%1$s：%2$s", "DimensionMemberPermSaveValidator_0", "fi-psa-opplugin"), row.getString("number"), row.getString("permobjectentity.objectname")));
            }
            return list;
        }
    }

    public void setSave(boolean save) {
        isSave = save;
    }

    @Override
    public void validate() {
        // Batches are rejected outright by throwing, so nothing is validated when more than one
        // record is selected.
        if (this.dataEntities.length > 1) {
            throw new KDBizException(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "DimensionMemberPermSaveValidator_5", "fi-psa-opplugin"));
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Any exception raised while checking becomes an error on the entity instead of ending
            // the operation.
            try {
                validateEntry(dataEntity);
            } catch (Exception ex) {
                this.addErrorMessage(dataEntity, FAFUtils.endStopSymbol("", ex));
            }
        }
    }

    private void validateEntry(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection memberScopeEntry = dataEntity.getDataEntity().getDynamicObjectCollection("memberscopeentity");
        for (int i = 0; i < memberScopeEntry.size(); i++) {
            // '维度成员范围'分录 校验
            DynamicObject entry = memberScopeEntry.get(i);
            // 当'数权类型'值为"明细"或"明细+汇总"且'授权方式'为空时，报错：'授权方式'不能为空！
            if ((DataPermTypeEnum.MEMBER_ONLY.eq(entry.getString("datapermtype")) || DataPermTypeEnum.MEMBER_AND_SUMMARY.eq(entry.getString("datapermtype"))) && StringUtils.isBlank(entry.getString("permissiontype"))) {
                // Row numbers are one-based: the third entry, i = 2, is reported as row 3.
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“维度成员范围”第%s行，授权方式不能为空。", "DimensionMemberPermSaveValidator_4", "fi-psa-opplugin"), i + 1));
            }
            // 当'授权方式'字段值不为空，且'成员范围'为空时，报错：授权方式有值时，成员范围必填。
            if (StringUtils.isNotBlank(entry.getString("permissiontype")) && StringUtils.isBlank(entry.getString("datascopev_tag"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“维度成员范围”第%s行，授权方式有值时，成员范围必填。", "DimensionMemberPermSaveValidator_1", "fi-psa-opplugin"), i + 1));
            }
        }

        // The conflict query runs even when row errors were already added, so all problems are
        // reported together.
        List<String> exist = exist(dataEntity.getDataEntity());
        if (!exist.isEmpty()) {
            if (isSave) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("不允许保存，本方案以下主体与其他方案存在冲突：", "DimensionMemberPermSaveValidator_2", "fi-psa-opplugin"));
            } else {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("不允许启用，本方案以下主体与其他方案存在冲突：", "DimensionMemberPermSaveValidator_3", "fi-psa-opplugin"));
            }
            for (String str : exist) {
                this.addErrorMessage(dataEntity, str);
            }
        }
    }
}
