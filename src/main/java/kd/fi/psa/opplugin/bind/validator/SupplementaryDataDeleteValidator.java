/*
 * Blocks deletion of selected analysis-model detail rows when other data depends on them. The
 * operation variables supply the model id and each row id's on-screen index, and the selected rows
 * must all belong to one period or the whole delete fails. For that period the code collects which
 * data adjustment bills touch each summary id. It then flags a row if a same-summary row with a
 * listed status was created after it, or if an adjustment bill was modified after it. Messages for
 * flagged rows use row numbers shifted to match the grid once the unflagged rows are removed.
 */
package kd.fi.psa.opplugin.bind.validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.psa.business.base.designer.model.ModelBusinessDynamic;
import kd.fi.psa.common.base.common.FAFUtils;
import kd.fi.psa.common.base.dto.FAFDynamicEntryDTO;

public class SupplementaryDataDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Every exception, including a NumberFormatException from a missing row index, is handed
        // to FAFUtils.throwEx.
        try {
            tryValidate();
        }catch (Exception ex){
            FAFUtils.throwEx(ex);
        }
    }

    private void tryValidate() {
        Map<String, String> params = getOption().getVariables();
        // With no variables or no model id there is nothing to check, so no message is added.
        if(params==null || params.isEmpty()){
            return;
        }
        String modelIdStr = params.get("analysismodel");
        if(modelIdStr==null || modelIdStr.isEmpty()){
            return;
        }
        Long modelId = Long.parseLong(modelIdStr);
        ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(modelId);

        String detailEntity = modelBusinessDynamic.getTableNumber_d();
        ExtendedDataEntity[] dataEntities = getDataEntities();

        Map<Long, Integer> selectIndexMap = new HashMap<>(dataEntities.length);
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject dataObject = dataEntity.getDataEntity();
            Long rowId = dataObject.getLong("id");
            // Each row id needs a variable keyed by its id string that holds the row's zero-based
            // grid index. If that variable is missing, parseInt fails and the exception goes to
            // validate.
            int rowIndex = Integer.parseInt(params.get(String.valueOf(rowId)));
            selectIndexMap.put(rowId, rowIndex);
        }

        String orgNumber = modelBusinessDynamic.getOrgNumber();
        String periodNumber = null;
        String periodEntity = modelBusinessDynamic.getPeriodEntityId();
        // Only these two period entity types yield a period field. For any other type, periodId
        // stays null and every later check is skipped.
        if("bd_period".equals(periodEntity) || "psa_analysisperiod".equals(periodEntity)){
            periodNumber = modelBusinessDynamic.getPeriodNumber();
        }

        Long periodId = null;
        if(periodNumber!=null){
            Set<Long> orgIdSet = new HashSet<>();
            Set<Long> periodIdSet = new HashSet<>();
            QFilter idFilter = new QFilter("id", "in", selectIndexMap.keySet());
            // orgNumber and periodNumber are used as field names, so each row's org and period ids
            // are read from columns with those names.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("psa.importdata.deletevalidator", detailEntity, orgNumber + "," + periodNumber,
                    idFilter.toArray(), null)) {
                for (Row row : dataSet) {
                    orgIdSet.add(row.getLong(orgNumber));
                    periodIdSet.add(row.getLong(periodNumber));
                }
            }
            // A query that returns no rows also fails this check, so it takes exactly one distinct
            // period to continue.
            if (periodIdSet.size() != 1) {
                throw new KDBizException(ResManager.loadKDString("不可以同时删除多个期间的补录数据。", "FAFImportDataDeleteValidator_5", "fi-psa-opplugin", new Object[0]));
            }
            periodId = periodIdSet.stream().findFirst().get();
        }

        if(modelBusinessDynamic.isCK() || periodId==null){
            return;
        }

        List<Integer> rowDataHasDealList = new ArrayList<>(1);
        Map<Integer, String> rowDataHasUsedByAdjustMap = new HashMap<>(1);
        // Maps each summary id to (modify time, bill number) pairs from the adjustment bills of
        // this model and period.
        Map<Long, List<Tuple<Date, String>>> adjustData = getDataFromAdjust(modelId, periodId);

        QFilter idFilter = new QFilter("id", "in", selectIndexMap.keySet());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("psa.importdata.deletevalidator2", detailEntity, "id,createtime,summaryid",
                idFilter.toArray(), null)) {
            for (Row row : dataSet) {
                Long currentId = row.getLong("id");
                Integer selectRowIndex = selectIndexMap.get(currentId);
                Long summaryId = row.getLong("summaryid");
                Date selectRowCreateTime = row.getDate("createtime");

                // Runs one query per selected row, even when several rows share a summary id.
                appendMsgIfDataProcessed(detailEntity, currentId, summaryId, selectRowCreateTime, selectRowIndex, rowDataHasDealList);

                List<Tuple<Date, String>> tupleList = adjustData.get(summaryId);
                if (tupleList != null && selectRowCreateTime != null) {
                    //校验数据是否被数据调整单使用了
                    for (Tuple<Date, String> dateAndBillNumberTuple : tupleList) {
                        // A bill modified after the row was created counts as using it, and the
                        // first such bill in list order is kept. For example, with a row created
                        // at 10:00 and bills modified at 09:00 and then 11:00, the 11:00 bill's
                        // number is stored.
                        if (selectRowCreateTime.before(dateAndBillNumberTuple.item1)) {
                            rowDataHasUsedByAdjustMap.put(selectRowIndex, dateAndBillNumberTuple.item2);
                            break;
                        }
                    }
                }
            }
        }

        List<Integer> successDeleteRowList = new ArrayList<>(1);
        List<Integer> failureDeleteRowList = new ArrayList<>(1);
        for(Long rowId : selectIndexMap.keySet()){
            int rowIndex = Integer.parseInt(params.get(String.valueOf(rowId)));
            // A row passes only if it is neither processed nor used by an adjustment bill.
            if(!rowDataHasDealList.contains(rowIndex) && !rowDataHasUsedByAdjustMap.containsKey(rowIndex)){
                successDeleteRowList.add(rowIndex);
            }else {
                failureDeleteRowList.add(rowIndex);
            }
        }

        // When every row passes, no message is added and the delete proceeds.
        if(!successDeleteRowList.isEmpty() && failureDeleteRowList.isEmpty()){
            return;
        }

        // Reaching here means at least one row failed, so this flag is true only when passing and
        // failing rows are mixed.
        boolean hasSuccessAndFailure = !successDeleteRowList.isEmpty();

        // 循环所有选中的行
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObject = dataEntity.getDataEntity();
            Long rowId = dataObject.getLong("id");
            int rowIndex = Integer.parseInt(params.get(String.valueOf(rowId)));

            // Example with selected indexes 0, 2 and 5, where 0 and 2 pass: index 5 becomes 3 once
            // the two rows above it are removed, and it is shown as row 4. When no row passes, the
            // row is shown as rowIndex + 1.
            int newRowNumber = hasSuccessAndFailure ? getNewRowIndexAfterSuccessDelete(rowIndex, successDeleteRowList) + 1 : rowIndex + 1 ;

            // A lone adjustment conflict with no processed rows gets the longer message, and the
            // break ends the loop, so no other row gets a message.
            if (rowDataHasDealList.isEmpty() && rowDataHasUsedByAdjustMap.size() == 1 && rowDataHasUsedByAdjustMap.containsKey(rowIndex)) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("第%d行数据已被使用，如需删除，请先在数据调整单“%s”中删除该数据。", "FAFImportDataDeleteValidator_0",
                                "fi-psa-opplugin", new Object[0]), newRowNumber,
                        rowDataHasUsedByAdjustMap.get(rowIndex)));
                break;
            }

            if (rowDataHasDealList.contains(rowIndex)) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("第%d行数据已被处理过，不允许删除，请重新选择。", "FAFImportDataDeleteValidator_1",
                                "fi-psa-opplugin", new Object[0]), newRowNumber));
                // Being processed takes priority, so a row that is also used by an adjustment bill
                // gets only this message.
                continue;
            }

            if (rowDataHasUsedByAdjustMap.containsKey(rowIndex)) {
                addMessage(dataEntity, String.format(ResManager.loadKDString("第%d行数据已被使用，请先在数据调整单“%s”中删除该数据。", "FAFImportDataDeleteValidator_2",
                                "fi-psa-opplugin", new Object[0]), newRowNumber,
                        rowDataHasUsedByAdjustMap.get(rowIndex)));
            }
        }
    }

    /**
     * Decrements the index once for each passing index below it, whatever their order, and never
     * goes under zero. For example, 5 with passes [2, 0] gives 4 and then 3.
     */
    private Integer getNewRowIndexAfterSuccessDelete(int currentRowIndex, List<Integer> successDeleteRowList){
        int newRowIndex = currentRowIndex;
        for(Integer successDeleteRowIndex : successDeleteRowList){
            if(successDeleteRowIndex<currentRowIndex && newRowIndex>0){
                newRowIndex--;
            }
        }
        return newRowIndex;
    }

    /**
     * Builds the summary-id map from two sources: summary ids embedded in each bill's adjustment
     * JSON, and originid values stored in the bill's before-adjustment records.
     */
    private Map<Long, List<Tuple<Date, String>>> getDataFromAdjust(Long modelId, Long periodId) {
        Map<Long, List<Tuple<Date, String>>> summaryIdMap = new HashMap<>(100);
        Map<Long, List<Tuple<Date, String>>> billidMap = new HashMap<>(100);
        QFilter qFilter = new QFilter("analysismodel", "=", modelId).and("period", "=", periodId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("psa.importdata.deletevalidator3", "pa_dataadjust", "id,modifytime,billno,adjustjson_tag",
                qFilter.toArray(), null)) {
            for (Row row : dataSet) {
                String adjustBillNo = row.getString("billno");
                Date modifyTime = row.getDate("modifytime");
                Tuple<Date, String> tuple = Tuple.create(modifyTime, adjustBillNo);
                // Tuples are kept by bill id so the second query can attach them to summary ids
                // found only in the before records.
                billidMap.computeIfAbsent(row.getLong("id"), v -> new ArrayList<>()).add(tuple);
                String adjustJsonTag = row.getString("adjustjson_tag");
                if(StringUtils.isNotEmpty(adjustJsonTag)){//调整数据
                    // The tag is parsed as a list of FAFDynamicEntryDTO, and an entry without a
                    // data array contributes nothing.
                    List<FAFDynamicEntryDTO> entryList = JSON.parseObject(adjustJsonTag, new TypeReference<List<FAFDynamicEntryDTO>>(){});
                    for(FAFDynamicEntryDTO dto : entryList){
                        Object[][] dataArr = dto.getData();
                        if(dataArr==null){ continue; }
                        for(Object[] objects : dataArr){
                            // The last column of a data row is read as the summary id; a null one
                            // is skipped. Only the first row whose value is longer than one
                            // character is used per entry, because of the break below.
                            Object idValue = objects[objects.length - 1];
                            String idStrValue = idValue == null ? null : String.valueOf(idValue);
                            if(idStrValue!=null && idStrValue.length()>1){
                                summaryIdMap.computeIfAbsent(Long.valueOf(idStrValue), k -> new ArrayList<>(1)).add(tuple);
                                break;
                            }
                        }
                    }
                }
            }
        }

        Set<Long> longSet = billidMap.keySet();
        // Selects only the originid fields of the bills found above, and distinct() drops repeated
        // bill and value pairs.
        QFilter filter = new QFilter("billid", "in", longSet).and("fieldkey", "=", "originid");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("psa.importdata.deletevalidator4", "pa_dataadjust_before",
                "billid,fieldvalue", filter.toArray(), null).distinct()) {
            for (Row row : dataSet) {
                Long billid = row.getLong("billid");
                Long summaryid = Long.valueOf(row.getString("fieldvalue"));
                List<Tuple<Date, String>> tuples = billidMap.get(billid);
                // Every tuple of the bill is added under the summary id, so a summary id can
                // gather entries from several bills.
                summaryIdMap.computeIfAbsent(summaryid, k -> new ArrayList<>(1)).addAll(tuples);
            }
        }
        return summaryIdMap;
    }

    /**
     * Adds the selected index once for each other row of the same summary id, in status -1, -2 or
     * -3, when either row has no create time or the other row was created after the selected one.
     * The list can therefore hold duplicates, which only contains() reads.
     */
    private void appendMsgIfDataProcessed(String entityNumber,Long currentId,Long summaryId,Date selectRowCreateTime,Integer selectRowIndex, List<Integer> rowDataHasDealList){
        QFilter summaryIdFilter = new QFilter("summaryid", "=", summaryId).and(
                new QFilter("datastatus", "in", Arrays.asList(-1, -2, -3)));
        DynamicObjectCollection dataCol = QueryServiceHelper.query(entityNumber,
                "id,createtime", summaryIdFilter.toArray());
        if(dataCol == null || dataCol.isEmpty()){return;}

        for (DynamicObject obj : dataCol) {
            // Skips the selected row itself, so a row is never flagged by its own status.
            if(currentId != obj.getLong("id")){
                Date createTime = obj.getDate("createtime");
                if(createTime==null || selectRowCreateTime==null || selectRowCreateTime.before(createTime)){
                    rowDataHasDealList.add(selectRowIndex);
                }
            }
        }
    }
}
