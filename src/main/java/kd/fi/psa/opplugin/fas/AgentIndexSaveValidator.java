/*
 * Validates agent index records before they are saved, adding one localized error per broken rule
 * instead of stopping at the first. validate() first loads the numbers and names already stored,
 * then runs each entity through validIndex, validDeriveIndex and validDimEntry in that order. The
 * number and name sets, and the comparison-type map, are instance fields, so they collect values
 * across all entities in one batch as well as from the database. Source index ids gathered by
 * validIndex are extended by validDimEntry and finally checked by validDimIndexMatch against the
 * dimension rows. Some steps also write to the entity, clearing fields that the chosen mode does
 * not use.
 */
package kd.fi.psa.opplugin.fas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.psa.business.base.budget.AgentIndexDimNessEnum;
import kd.fi.psa.business.base.fas.index.FAFIndexDynamicObject;
import kd.fi.psa.business.base.fas.index.model.FAFIndex;
import kd.fi.psa.common.base.enums.AgentIndexEnum;
import kd.fi.psa.common.base.enums.DeriveIndexFetchTypeEnum;
import kd.fi.psa.common.base.enums.DimensionNecessityEnum;
import kd.fi.psa.common.base.enums.DimensionTypeEnum;
import kd.fi.psa.common.base.enums.FAFDimensionTypeEnum;
import kd.fi.psa.common.base.model.anasystem.Dimension;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Runs as a save validator; the dataEntities array comes from AbstractValidator and holds every
 * record in the current save batch.
 */
public class AgentIndexSaveValidator extends AbstractValidator {

	private static String regex = "^(?:[1-9]\\d*|0)(?:\\.\\d{1,2})?%$";
	private static String regexDecimals = "^(?:[1-9]\\d*|0)(?:\\.\\d{1,2})?$";
	private static final String BOS_ORG = "bos_org";
	private static final String[] BD_PERIOD = {"bd_period", "psa_analysisperiod"};
	/**
	 * Holds every index number and derived index number already taken, seeded from the database
	 * and grown while entities are checked, so a number may appear only once across headers and
	 * derived rows.
	 */
	private Set<String> indexNumberSet = new HashSet<>(8);
	/**
	 * Holds every index name and derived index name already taken; it fills the same way as
	 * indexNumberSet and is checked the same way.
	 */
	private Set<String> indexNameSet = new HashSet<>(8);
	
	private Set<String> analysisSceneNameSet = new HashSet<>(8);
	/**
	 * Shared by validSubDeriveIndex across all derived rows of one entity and emptied before each
	 * entity's derived rows; each key is a source index id and each value lists value-type plus
	 * scene-number strings already used.
	 */
	private Map<Long, List<String>> comparisonTypeMap = new HashMap<>(8);

	/**
	 * Seeding must run before the per-entity loop, because each entity's checks read the seeded
	 * sets.
	 */
	@Override
	public void validate() {
		try {
			loadAllIndexNumberName();
			
			for (ExtendedDataEntity dataEntity : dataEntities) {
				validateEntity(dataEntity);
			}
			
		} catch (Exception e) {
			// Business exceptions pass through unchanged so their own message reaches the user.
			if (e instanceof KDBizException) {
				throw (KDBizException) e;
			}
			
			// Any other exception is wrapped in a KDBizException that keeps the original as its
			// cause and shows its message inside the localized text.
			String errorMessage = String.format(ResManager.loadKDString("出现未知异常：%s", "AgentIndexSaveValidator_32", "fi-psa-opplugin", new Object[0]), e.getMessage());
			throw new KDBizException(e, new ErrorCode("", errorMessage), new Object[0]);
		}
	}

	/**
	 * Number and name are checked first, and a clash returns at once, so the later index, derived
	 * and dimension checks never run for that entity. A value that passes is added to its set, so
	 * a second entity in the same batch with the same number or name is rejected.
	 */
	private void validateEntity(ExtendedDataEntity dataEntity) {
		String indexNumber = (String) dataEntity.getValue("number");
		String indexName = ((OrmLocaleValue) dataEntity.getValue("name")).getLocaleValue();
		
		if (indexNumberSet.contains(indexNumber)) {
			addErrorMessage(dataEntity, 
					String.format(ResManager.loadKDString("“编码”值“%s”已存在，请输入其他值。", "AgentIndexSaveValidator_33", "fi-psa-opplugin", new Object[0]), indexNumber));
			return;
		}
		indexNumberSet.add(indexNumber);

		if (indexNameSet.contains(indexName) || analysisSceneNameSet.contains(indexName)) {
			addErrorMessage(dataEntity, 
					String.format(ResManager.loadKDString("“名称”值“%s”已存在，请输入其他值。", "AgentIndexSaveValidator_34", "fi-psa-opplugin", new Object[0]), indexName));
			return;
		}
		indexNameSet.add(indexName);
		
		// The ids returned here are later extended with derived sources inside validDimEntry and
		// then matched against the dimension rows.
		Set<Long> fasIndexIds = validIndex(dataEntity);
		comparisonTypeMap.clear();
		validDeriveIndex(dataEntity);
		validDimEntry(dataEntity, fasIndexIds);
	}

	/**
	 * Checks the index source in one of two modes chosen by the mulaspect flag, and returns the
	 * ids of the source indexes that passed. A null flag counts as false, so the single-index
	 * branch runs.
	 */
	private Set<Long> validIndex(ExtendedDataEntity dataEntity) {
		DynamicObject anasystem = (DynamicObject) dataEntity.getValue("anasystem");
		long anasystemId = anasystem.getLong("id");
		
		Set<Long> fasIndexIds = new HashSet<>(8);
		Map<Long, List<String>> indexIdAnalysisSceneMap = new HashMap<>(8);
		
		Boolean mulAspect = (Boolean) dataEntity.getValue("mulaspect");
		if (mulAspect != null && mulAspect) {
			DynamicObjectCollection fasIndexEntryCol = (DynamicObjectCollection) dataEntity.getValue("indexentry");
			if (fasIndexEntryCol.isEmpty()) {
				addErrorMessage(dataEntity, ResManager.loadKDString("指标分录不能为空，请修改。", "AgentIndexSaveValidator_11", "fi-psa-opplugin", new Object[0]));
				return fasIndexIds;
			}
			
			// Baseline for unit checks on later rows; if row 1 fails a check it stays null, and
			// compareFasIndexAttr then skips every later row.
			DynamicObject firstFasIndexDy = null;
			
			Set<Long> analysisSceneIds = new HashSet<>(8);
			for (int i=0; i<fasIndexEntryCol.size(); i++) {
				int rowIndex = i+1;
				
				DynamicObject fasIndexEntryDy = fasIndexEntryCol.get(i);
				DynamicObject fasIndexDy = fasIndexEntryDy.getDynamicObject("index_fasindex");
				
				//指标不能为空
				if (fasIndexDy == null) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("指标分录中第%d行：指标列未填写。", "AgentIndexSaveValidator_12", "fi-psa-opplugin", new Object[0]), rowIndex));
					continue;
				}
				
				//指标分录中所引用的指标须属于分析体系范围内的指标
				if (anasystemId != fasIndexDy.getLong("system.id")) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("指标分录中第%1$s行：指标“%2$s”不属于分析体系范围内的指标。", "AgentIndexSaveValidator_50", "fi-psa-opplugin", new Object[0]),
							rowIndex, fasIndexDy.getString("number")));
					continue;
				}
				
				//须保证所选指标的单位类型、指标单位与第1行指标一致
				if (i == 0) {
					firstFasIndexDy = fasIndexDy;
				} else {
					compareFasIndexAttr(dataEntity, firstFasIndexDy, fasIndexDy, rowIndex);
				}
				
				long fasIndexId = fasIndexDy.getLong("id");
				fasIndexIds.add(fasIndexId);
				
				//同一指标下的指标口径不允许重复
				Set<String> numberSet = fasIndexEntryDy.getDynamicObjectCollection("index_analysisscene").stream().filter(Objects::nonNull)
						.filter(typeObj -> {
							DynamicObject indexAnalysisSceneItem = typeObj.getDynamicObject("fbasedataid");
							return Objects.nonNull(indexAnalysisSceneItem);
						})
						.map(dy -> dy.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
				
				// Keyed by index id, so the same index may appear on several rows only with scenes
				// that do not overlap. Example: row 1 uses index X with scenes {A, B}; row 2 uses
				// X with {B}, shares B and is rejected; a row using X with {C} passes.
				List<String> analysisSceneList = indexIdAnalysisSceneMap.computeIfAbsent(fasIndexId, k -> new ArrayList<>());
				if (analysisSceneList.stream().anyMatch(numberSet::contains)) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("指标分录中第%d行：指标重复，请修改。", "AgentIndexSaveValidator_22", "fi-psa-opplugin", new Object[0]), rowIndex));
					continue;
				} else {
					analysisSceneList.addAll(numberSet);
					indexIdAnalysisSceneMap.put(fasIndexId, analysisSceneList);
				}

				DynamicObjectCollection analysisSceneCol = fasIndexEntryDy.getDynamicObjectCollection("index_analysisscene");
				if (analysisSceneCol == null || analysisSceneCol.isEmpty()) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("指标分录中第%d行：指标口径列未填写。", "AgentIndexSaveValidator_13", "fi-psa-opplugin", new Object[0]), rowIndex));
					continue;
				}
				
				// Unlike the per-index check above, these scene ids are shared by every row of the
				// entry, so one scene can appear only once in the whole entry; the loop stops at
				// the first repeat so each row gets at most one such message.
				for (DynamicObject analysisSceneDy : analysisSceneCol) {
					Long analysisSceneId = analysisSceneDy.getLong("fbasedataid_id");
					if (analysisSceneIds.contains(analysisSceneId)) {
						addErrorMessage(dataEntity, 
								String.format(ResManager.loadKDString("指标分录中第%d行：指标口径重复，请修改。", "AgentIndexSaveValidator_14", "fi-psa-opplugin", new Object[0]), rowIndex));
						break;
					}
					
					analysisSceneIds.add(analysisSceneId);
				}
			}
			
			//清空冗余数据
			dataEntity.setValue("fasindex", null);
			
			
		} else {
			DynamicObject fasIndexDy = (DynamicObject) dataEntity.getValue("fasindex");
			
			//指标不能为空
			if (fasIndexDy == null) {
				addErrorMessage(dataEntity, ResManager.loadKDString("指标不能为空，请修改。", "AgentIndexSaveValidator_10", "fi-psa-opplugin", new Object[0]));
				return fasIndexIds;
			}
			
			//所引用的指标须属于分析体系范围内的指标
			if (anasystemId != fasIndexDy.getLong("system.id")) {
				addErrorMessage(dataEntity, 
						String.format(ResManager.loadKDString("指标“%1$s”不属于分析体系范围内的指标。", "AgentIndexSaveValidator_51", "fi-psa-opplugin", new Object[0]),
						fasIndexDy.getString("number")));
				return fasIndexIds;
			}
			
			fasIndexIds.add(fasIndexDy.getLong("id"));
			
			//清空冗余数据
			dataEntity.setValue("indexentry", null);
		}
		
		return fasIndexIds;

	}

	/**
	 * Checks every derived index row. Each failed check ends with continue, so a row usually gets
	 * one message and skips the rest of its checks. Numbers and names are checked against the
	 * shared field sets, so a derived number may not match any index number or any other derived
	 * number, stored or in this batch.
	 */
	private void validDeriveIndex(ExtendedDataEntity dataEntity) {
		DynamicObject anasystem = (DynamicObject) dataEntity.getValue("anasystem");
		long anasystemId = anasystem.getLong("id");
		
		DynamicObjectCollection deriveIndexEntryCol = (DynamicObjectCollection) dataEntity.getValue("entryentity");
		if (deriveIndexEntryCol.isEmpty()) {
			addErrorMessage(dataEntity, ResManager.loadKDString("衍生指标分录不能为空，请修改。", "AgentIndexSaveValidator_2", "fi-psa-opplugin", new Object[0]));
			return;
		}
		
		Boolean mulAspect = (Boolean) dataEntity.getValue("mulaspect");
		Set<String> indexTypeSet = new HashSet<>(16);
		// Each preset type found in a row is removed from this set; anything left after the loop
		// is a preset type that no row provided.
		Set<String> defaultDeriveIndexTypes = AgentIndexEnum.getDefaultDeriveIndexTypes();
		// This local map shadows the field of the same name and is used only for single-index
		// rows, so value types are tracked per entity here.
		Map<Long, List<String>> comparisonTypeMap = new HashMap<>(8 );
		
		for (int i=0; i<deriveIndexEntryCol.size(); i++) {
			int rowIndex = i+1;
			
			DynamicObject indexEntryDy = deriveIndexEntryCol.get(i);
			String deriveIndextype = indexEntryDy.getString("derive_indextype");
			Boolean derivePreset = indexEntryDy.getBoolean("derive_preset");
			String deriveFetchType = indexEntryDy.getString("derive_fetchtype");
			
			//衍生指标类型有值时须为系统预置，无值时须不是系统预置
			if (StringUtils.isNotEmpty(deriveIndextype)) {
				// remove returns false both when the type was already removed by an earlier row
				// and when it is not in the set at all, and both cases get the same message.
				if (!defaultDeriveIndexTypes.remove(deriveIndextype)) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标类型重复，请修改。", "AgentIndexSaveValidator_19", "fi-psa-opplugin", new Object[0]), rowIndex));
					continue;
				}
				
				if (!derivePreset) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标类型有值，应该为系统预置指标，请修改。", "AgentIndexSaveValidator_38", "fi-psa-opplugin", new Object[0]), rowIndex));
					continue;
				}
			} else {
				if (derivePreset) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标类型没有值，应该不是系统预置指标，请修改。", "AgentIndexSaveValidator_39", "fi-psa-opplugin", new Object[0]), rowIndex));
					continue;
				}
			}
			// 同比、环比、执行率由系统计算时，设置图表单位
			if (AgentIndexEnum.YEARONYEAR.getValue().equals(deriveIndextype) || AgentIndexEnum.CHAINRATIO.getValue().equals(deriveIndextype)
					|| AgentIndexEnum.IMPLEMENTATIONRATE.getValue().equals(deriveIndextype)) {
				// The chart unit is written before the number and name checks, so the row keeps it
				// even if a later check on the row fails.
				if (DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(deriveFetchType)) {
					indexEntryDy.set("derive_chartunit", "7");
				}
			}

			//衍生指标编码不能重复
			String indexNumber = indexEntryDy.getString("deriveindex");
			if (indexNumberSet.contains(indexNumber)) {
				addErrorMessage(dataEntity, 
						String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标编码重复，请修改。", "AgentIndexSaveValidator_20", "fi-psa-opplugin", new Object[0]), rowIndex));
				continue;
			}
			indexNumberSet.add(indexNumber);

			//衍生指标名称不能重复
			String indexName = indexEntryDy.getString("deriveindexname");
			if (indexNameSet.contains(indexName) || analysisSceneNameSet.contains(indexName)) {
				addErrorMessage(dataEntity, 
						String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标名称重复，请修改。", "AgentIndexSaveValidator_18", "fi-psa-opplugin", new Object[0]), rowIndex));
				continue;
			}
			indexNameSet.add(indexName);
			
			//衍生指标类型不能重复
			String indexType = indexEntryDy.getString("derive_indextype");
			if (StringUtils.isNotEmpty(indexType)) {
				if (indexTypeSet.contains(indexType)) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标类型重复，请修改。", "AgentIndexSaveValidator_19", "fi-psa-opplugin", new Object[0]), rowIndex));
					continue;
				}
				indexTypeSet.add(indexType);
			}

			//非系统预置指标，取数方式不允许有“系统计算”数据
			if (!indexEntryDy.getBoolean("derive_preset") && DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(indexEntryDy.getString("derive_fetchtype"))) {
				addErrorMessage(dataEntity, 
						String.format(ResManager.loadKDString("衍生指标分录中第%d行：非系统预置的衍生指标，不支持取数方式为“系统计算”，请修改。", "AgentIndexSaveValidator_21", "fi-psa-opplugin", new Object[0]), rowIndex));
				continue;
			}
			
			//按取数方式校验衍生指标来源
			String fetchType = indexEntryDy.getString("derive_fetchtype");
			// The fetch type picks the source check: index-fetched rows are checked against their
			// sources, and system-calculated rows have their sub-entry cleared.
			if (DeriveIndexFetchTypeEnum.FASINDEX.getCode().equals(fetchType)) {
				if (mulAspect != null && mulAspect) {
					//当是多口径指标下的衍生指标，须校验多口径子分录
					validSubDeriveIndex(dataEntity, indexEntryDy, rowIndex);
					
					//清空此项目数据
					indexEntryDy.set("derive_fasindex", null);
				} else {
					DynamicObject fasIndexDy = indexEntryDy.getDynamicObject("derive_fasindex");
					if (fasIndexDy == null) {
						addErrorMessage(dataEntity, 
								String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标来源列未填写。", "AgentIndexSaveValidator_23", "fi-psa-opplugin", new Object[0]), rowIndex));
						continue;
					}
					
					//同一衍生指标来源下值类型不能重复
					long fasIndexId = fasIndexDy.getLong("id");
					String comparisontype = indexEntryDy.getString("comparisontype");
					if (StringUtils.isEmpty(comparisontype)) {
						addErrorMessage(dataEntity, 
								String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标值类型列未填写。", "AgentIndexSaveValidator_42", "fi-psa-opplugin", new Object[0]), rowIndex));
						continue;
					}
					
					// One value type per source: two rows that use the same source index with the
					// same comparison type are rejected, while the same type on different sources
					// is allowed.
					List<String> comparisonTypeList = comparisonTypeMap.computeIfAbsent(fasIndexId, k -> new ArrayList<>());
					if (comparisonTypeList.contains(comparisontype)) {
						addErrorMessage(dataEntity, 
								String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标值类型重复，请修改。", "AgentIndexSaveValidator_43", "fi-psa-opplugin", new Object[0]), rowIndex));
						continue;
					}
					
					comparisonTypeList.add(comparisontype);
					comparisonTypeMap.put(fasIndexId, comparisonTypeList);
				}
			} else if(DeriveIndexFetchTypeEnum.SYSTEM_CALC.getCode().equals(fetchType)) {
				DynamicObjectCollection subDeriveIndexCol = indexEntryDy.getDynamicObjectCollection("deriveindexsubentry");
				// System-calculated rows keep no sub-entry rows.
				subDeriveIndexCol.clear(); //取数方式为系统计算时，清空多口径子分录
			}
		
			// Only a source still set at this point is checked, which covers single-index rows
			// fetched from an index.
			DynamicObject derive_fasindex = indexEntryDy.getDynamicObject("derive_fasindex");
			//衍生指标来源须属于分析体系范围内的衍生指标来源
			if (!ObjectUtils.isEmpty(derive_fasindex) && anasystemId != derive_fasindex.getLong("system.id")) {
				addErrorMessage(dataEntity, 
						String.format(ResManager.loadKDString("衍生指标分录中第%1$s行：衍生指标来源“%2$s”不属于分析体系范围内的衍生指标来源。", "AgentIndexSaveValidator_52", "fi-psa-opplugin", new Object[0]),
						rowIndex, derive_fasindex.getString("number")));
				continue;
			}
		}
		
		//系统预置的衍生指标类型须全部存在
		if (!defaultDeriveIndexTypes.isEmpty()) {
			addErrorMessage(dataEntity, String.format(ResManager.loadKDString("衍生指标分录：衍生指标有且只能有六种系统预置指标，请修改。", "AgentIndexSaveValidator_40", "fi-psa-opplugin", new Object[0])));
		}
	}

	/**
	 * Checks the sub-entry of one multi-aspect derived row; every message carries the parent's
	 * rowIndex, not the sub-row number.
	 */
	private void validSubDeriveIndex(ExtendedDataEntity dataEntity, DynamicObject indexEntryDy, int rowIndex) {
		DynamicObject anasystem = (DynamicObject) dataEntity.getValue("anasystem");
		long anasystemId = anasystem.getLong("id");
		
		Set<Long> analysisSceneIds = new HashSet<>(8);
		
		DynamicObjectCollection subDeriveIndexCol = indexEntryDy.getDynamicObjectCollection("deriveindexsubentry");
		if (subDeriveIndexCol.isEmpty()) {
			addErrorMessage(dataEntity, 
					String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录不能为空，请修改。", "AgentIndexSaveValidator_31", "fi-psa-opplugin", new Object[0]), rowIndex));
			return;
		}

		// As in validIndex, a failing first sub-row leaves this null and turns off the unit checks
		// for the rest of the sub-rows.
		DynamicObject firstFasIndexDy = null;
		for (int j=0; j<subDeriveIndexCol.size(); j++) {
			DynamicObject subDeriveIndexDy = subDeriveIndexCol.get(j);
			DynamicObject fasIndexDy = subDeriveIndexDy.getDynamicObject("subderive_fasindex");
			
			//衍生指标来源不能为空
			if (fasIndexDy == null) {
				addErrorMessage(dataEntity, 
						String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标来源列未填写。", "AgentIndexSaveValidator_25", "fi-psa-opplugin", new Object[0]), rowIndex));
				continue;
			}
			
			//衍生指标来源须属于分析体系范围内的衍生指标来源
			if (anasystemId != fasIndexDy.getLong("system.id")) {
				addErrorMessage(dataEntity, 
						String.format(ResManager.loadKDString("衍生指标分录中第%1$s行：衍生指标-多口径子分录中衍生指标来源“%2$s”不属于分析体系范围内的衍生指标来源。", "AgentIndexSaveValidator_53", "fi-psa-opplugin", new Object[0]),
						rowIndex, fasIndexDy.getString("number")));
				continue;
			}
			
			//衍生指标来源的单位类型、指标单位须与第一条保持一致
			if (j == 0) {
				firstFasIndexDy = fasIndexDy;
			} else {
				compareSubDeriveIndexAttr(dataEntity, firstFasIndexDy, fasIndexDy, rowIndex);
			}
			
			//同一衍生指标来源下值类型与口径的组合不能重复
			long fasIndexId = fasIndexDy.getLong("id");
			String comparisontype = subDeriveIndexDy.getString("sub_comparisontype");
			if (StringUtils.isEmpty(comparisontype)) {
				addErrorMessage(dataEntity, 
						String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标值类型列未填写。", "AgentIndexSaveValidator_45", "fi-psa-opplugin", new Object[0]), rowIndex));
				continue;
			}
			// The list comes from the field map, so keys built in earlier derived rows of this
			// entity count as duplicates too.
			List<String> valueList = comparisonTypeMap.computeIfAbsent(fasIndexId, k -> new ArrayList<>());
			
			//指标口径是否重复
			DynamicObjectCollection subDeriveAnalySisscene = subDeriveIndexDy.getDynamicObjectCollection("subderive_analysisscene");
			if (subDeriveAnalySisscene == null || subDeriveAnalySisscene.isEmpty()) {
				addErrorMessage(dataEntity, 
						String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中指标口径列未填写。", "AgentIndexSaveValidator_27", "fi-psa-opplugin", new Object[0]), rowIndex));
				continue;
			}
			
			for (DynamicObject sisScene:subDeriveAnalySisscene) {
				// The key joins the value type with the scene number. Example: type "1" with scene
				// "S01" gives "1S01", so the same pair on the same source index is rejected, while
				// "1" with scene "S02" passes.
				String value = comparisontype + ((DynamicObject)sisScene.get("fbasedataid")).getString("number");
				if (valueList.contains(value)) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标值类型重复，请修改。", "AgentIndexSaveValidator_44", "fi-psa-opplugin", new Object[0]), rowIndex));
					continue;
				}
				
				valueList.add(value);
				comparisonTypeMap.put(fasIndexId, valueList);
			}
			
			// The scene id set is local to this derived row, so one scene may appear only once
			// across all its sub-rows; the loop stops at the first repeat.
			for (DynamicObject analysisSceneDy : subDeriveAnalySisscene) {
				Long analysisSceneId = analysisSceneDy.getLong("fbasedataid_id");
				if (analysisSceneIds.contains(analysisSceneId)) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中指标口径重复，请修改。", "AgentIndexSaveValidator_28", "fi-psa-opplugin", new Object[0]), rowIndex));
					break;
				}
				
				analysisSceneIds.add(analysisSceneId);
			}
		}
	}

	/**
	 * First adds the derived sources to fasIndexIds, then checks each dimension row, the budget
	 * references, the required ORG and PERIOD rows, and finally the match with the source indexes.
	 */
	private void validDimEntry(ExtendedDataEntity dataEntity, Set<Long> fasIndexIds) {
		Boolean mulAspect = (Boolean) dataEntity.getValue("mulaspect");
		DynamicObjectCollection deriveIndexEntryCol = (DynamicObjectCollection) dataEntity.getValue("entryentity");
		// In multi mode, derive_fasindex has already been cleared by validDeriveIndex, so the
		// sources come from the sub-entry rows instead.
		for (DynamicObject indexEntryDy : deriveIndexEntryCol) {
			//所选衍生指标来源
			DynamicObject derive_fasindex = indexEntryDy.getDynamicObject("derive_fasindex");
			if (!ObjectUtils.isEmpty(derive_fasindex)) {
				fasIndexIds.add(derive_fasindex.getLong("id"));
			}
			
			if (mulAspect != null && mulAspect) {
				DynamicObjectCollection subDeriveIndexCol = indexEntryDy.getDynamicObjectCollection("deriveindexsubentry");
				for (DynamicObject subDeriveIndex : subDeriveIndexCol) {
					//多口径子分录中的衍生指标来源
					DynamicObject subderive_fasindex = subDeriveIndex.getDynamicObject("subderive_fasindex");
					if (!ObjectUtils.isEmpty(subderive_fasindex)) {
						fasIndexIds.add(subderive_fasindex.getLong("id"));
					}
				}
			}
		}
		
		DynamicObjectCollection dimEntryCol = (DynamicObjectCollection) dataEntity.getValue("dimentry");
		
		// These flags record whether a valid ORG or PERIOD row has been seen, so a second one can
		// be reported and a missing one found after the loop.
		boolean hadOrgDim=false, hadPeriodDim=false;
		Set<Long> dimIdSet = new HashSet<>(8);
		
		for (int i=0; i<dimEntryCol.size(); i++) {
			int rowIndex = i+1;
			
			DynamicObject dimEntryDy = dimEntryCol.get(i);
			DynamicObject dimensionDy = dimEntryDy.getDynamicObject("dimension");
			String dimNessType = dimEntryDy.getString("dimnesstype");
			String dimTotalValue = dimEntryDy.getString("dimtotalvalue");
			
			//维度不能为空
			if (dimensionDy == null) {
				addErrorMessage(dataEntity, 
						String.format(ResManager.loadKDString("维度分录中第%d行：维度列未填写。", "AgentIndexSaveValidator_0", "fi-psa-opplugin", new Object[0]), rowIndex));
				continue;
			}
			
			//同一维度不能重复设置
			Long dimId = dimensionDy.getLong("id");
			if (dimIdSet.contains(dimId)) {
				addErrorMessage(dataEntity, 
						String.format(ResManager.loadKDString("维度分录中第%d行：维度重复，请修改。", "AgentIndexSaveValidator_9", "fi-psa-opplugin", new Object[0]), rowIndex));
				continue;
			}
			dimIdSet.add(dimId);
			
			//有且只能有一个指标必要维度“组织”
			if (AgentIndexDimNessEnum.ORG.getCode().equals(dimNessType)) {
				if(!hadOrgDim) {
					hadOrgDim = true;
					// 维度所绑定的维度来源需是业务单元
					String dimensionsourceNumber = dimensionDy.getString("dimensionsource.number");
					if (!BOS_ORG.equals(dimensionsourceNumber)) {
						addErrorMessage(dataEntity, 
								String.format(ResManager.loadKDString("维度分录第%d行：指标必要维度“组织”对应的维度所绑定的维度来源需是业务单元，请重新选择。", "AgentIndexSaveValidator_1", "fi-psa-opplugin", new Object[0]), rowIndex));
					}
				} else {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("维度分录第%d行：分录中只能有1个指标必要维度“组织”，请重新选择。", "AgentIndexSaveValidator_3", "fi-psa-opplugin", new Object[0]), rowIndex));
				}
			} else {
				//有且只能有一个指标必要维度“时间/期间”
				if(AgentIndexDimNessEnum.PERIOD.getCode().equals(dimNessType)) {
					if(!hadPeriodDim) {
						hadPeriodDim = true;
						// 维度来源需是会计期间/分析期间，或维度为日期类型
						String dimensionsourceNumber = dimensionDy.getString("dimensionsource.number");
						String dimensionType = dimensionDy.getString("dimensiontype");
						
						// A PERIOD row passes if its source is either of the two period entities,
						// or if the dimension itself is of date type.
						if (!ArrayUtils.contains(BD_PERIOD, dimensionsourceNumber) && DimensionTypeEnum.DATE != DimensionTypeEnum.getCode(dimensionType)) {
							addErrorMessage(dataEntity, 
									String.format(ResManager.loadKDString("维度分录第%d行：指标必要维度“时间/期间”对应维度所绑定的维度来源需是会计期间/分析期间，请修改。", "AgentIndexSaveValidator_4", "fi-psa-opplugin", new Object[0]), rowIndex));
						}
					} else {
						addErrorMessage(dataEntity, 
								String.format(ResManager.loadKDString("维度分录第%d行：分录中只能有1个指标必要维度“时间/期间”，请重新选择。", "AgentIndexSaveValidator_5", "fi-psa-opplugin", new Object[0]), rowIndex));
					}
				}
			}
			
			//校验默认成员值
			String dimTotalDesc = dimEntryDy.getString("dimtotaldesc");
			// Runs for every row that got past the null and duplicate checks, including ORG and
			// PERIOD rows.
			validDimTotalValue(dataEntity, rowIndex, dimNessType, dimTotalValue, dimId, dimTotalDesc);
		}
		
		//判断 AI语义指标预算数配置设置  维度引用
		boolean isDimErr = false;
        // Finds budget settings that refer to this record; each holds a JSON list of dimension
        // ids, and every id must still be in this entity's dimension rows. Example: a setting with
        // [5, 7] against rows {5, 9} fails because 7 is gone.
        DynamicObjectCollection indexbudgets = QueryServiceHelper.query("psa_indexbudget", "dimensionids_tag", 
                new QFilter[] { new QFilter("index", "=", dataEntity.getDataEntity().getPkValue())});
        for (DynamicObject indexbudget : indexbudgets) {
        	String dimensionids = indexbudget.getString("dimensionids_tag");
        	if(StringUtils.isNotEmpty(dimensionids)) {
                @SuppressWarnings("unchecked")
				List<Long> ids = (List<Long>) SerializationUtils.fromJsonString(dimensionids, List.class);
                for (Long id : ids) {
                	if(!dimIdSet.contains(id)) {
                		isDimErr = true;
                		break;
                 	}
				}
        	}
		}
        if(isDimErr) {
			addErrorMessage(dataEntity, 
					ResManager.loadKDString("“AI语义指标预算数配置”中的“维度预算设置”引用了此数据的维度信息，维度不允许修改。", "AgentIndexSaveValidator_54", "fi-psa-opplugin", new Object[0]));
        }
		
		// The early returns mean the index match check runs only when both an ORG row and a PERIOD
		// row are present.
		if (!hadOrgDim) {
			addErrorMessage(dataEntity, 
					ResManager.loadKDString("维度分录需要有1个指标必要维度“组织”。", "AgentIndexSaveValidator_6", "fi-psa-opplugin", new Object[0]));
			return;
		}
		
		if (!hadPeriodDim) {
			addErrorMessage(dataEntity, 
					ResManager.loadKDString("维度分录需要有1个指标必要维度“时间/期间”。", "AgentIndexSaveValidator_7", "fi-psa-opplugin", new Object[0]));
			return;
		}
		
		validDimIndexMatch(dataEntity, fasIndexIds);
	}

	/**
	 * Two independent checks: a default member description is not allowed on ORG or PERIOD rows,
	 * and a default member value on a database-type dimension must exist in that dimension's
	 * source entity.
	 */
	private void validDimTotalValue(ExtendedDataEntity dataEntity, int rowIndex, String dimNessType, String dimTotalValue, Long dimId, String dimTotalDesc) {
		if (StringUtils.isNotEmpty(dimTotalDesc)) {
			boolean validFlag = (DimensionNecessityEnum.ORG.getCode().equals(dimNessType) || DimensionNecessityEnum.PERIOD.getCode().equals(dimNessType));
			if (validFlag) {
				addErrorMessage(dataEntity, ResManager.loadKDString("维度类型为“组织”或“时间/期间”时，不支持设置“默认成员值”。", "AgentIndexSaveValidator_41", "fi-psa-opplugin", new Object[0]));
			}
		}
		
		// 数据库类型维度
		if (StringUtils.isNotEmpty(dimTotalValue)) {
			Dimension dimension = new Dimension(dimId);
			DynamicObject dimensionDy = dimension.getDimensionDy();
			
			boolean dataBaseType = dimension.getDimensionType().isDataBaseType();
			if (dimensionDy != null && dataBaseType) {
				// The value is parsed into the source entity's key and combined with the
				// dimension's type filter; no match means the value is not a valid member.
				DynamicObject loadedDy = BusinessDataServiceHelper.loadSingleFromCache(dimension.getSrcEntityNum(), 
						new QFilter("id", "=", dimension.parseDimPKValue(dimTotalValue)).and(dimension.buildTypeQFilter()).toArray());
				if (loadedDy == null) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("维度分录中第%d行：默认成员值不正确，请修改。", "AgentIndexSaveValidator_36", "fi-psa-opplugin", new Object[0]), rowIndex));
				}
			}
		}
	}

	/**
	 * Checks that the dimension rows fit every referenced source index. Each row must be among the
	 * database-type dimensions that all the indexes share, and the ORG and PERIOD rows must equal
	 * the required dimensions that all the indexes agree on.
	 */
	private void validDimIndexMatch(ExtendedDataEntity dataEntity, Set<Long> fasIndexIds) {
		// With no source ids there is nothing to match against; past this point at least one index
		// exists, so indexCommDimIds is set before the row loop.
		if(CollectionUtils.isEmpty(fasIndexIds)) {
			return;
		}
		
		//指标必要维度
		Long fasIndexOrgDimId = null;
		Long fasIndexPeriodDimId = null;
		Set<Long> indexCommDimIds = null;
		
		// Ids are mapped to their index models; the set drops repeats.
		Set<FAFIndex> fasIndexSet = fasIndexIds.stream().map(fasIndexId -> {
			return FAFIndexDynamicObject.create(fasIndexId).getRoot();
		}).collect(Collectors.toSet());
		
		for(FAFIndex fasIndex : fasIndexSet) {
			//取指标可选维度，只要数据库类型
			Set<Long> dimIds = fasIndex.getDimensions().stream()
				.filter(dy -> {
					FAFDimensionTypeEnum dimensionType = FAFDimensionTypeEnum.getEnum(dy.getString("dimensiontype"));
					return dimensionType.isDataBaseType();
				}).map(dy -> dy.getLong("id")).collect(Collectors.toSet());
			// The first index's set becomes the running result, and each later index keeps only
			// shared ids. Example: {1, 2, 3} and {2, 3, 4} leave {2, 3}, so a row with dimension 4
			// is flagged.
			if(indexCommDimIds == null) {
				indexCommDimIds = dimIds;
			} else {
				indexCommDimIds.retainAll(dimIds);
			}
			
			//指标必要维度
			if(fasIndexOrgDimId == null) {
				fasIndexOrgDimId = fasIndex.getDimensionOrg().getLong("id");
			} else {
				if(!fasIndexOrgDimId.equals(fasIndex.getDimensionOrg().getLong("id"))) {
					fasIndexOrgDimId  = -1L;
				}
			}
			
			// The PERIOD dimension is folded the same way, with -1L when the indexes disagree.
			if(fasIndexPeriodDimId == null) {
				fasIndexPeriodDimId = fasIndex.getDimensionPeriod().getLong("id");
			} else {
				if(!fasIndexPeriodDimId.equals(fasIndex.getDimensionPeriod().getLong("id"))) {
					fasIndexPeriodDimId = -1L;
				}
			}
		}
		
		DynamicObjectCollection dimEntryCol = (DynamicObjectCollection) dataEntity.getValue("dimentry");
		
		for (int i=0; i<dimEntryCol.size(); i++) {
			int rowIndex = i+1;
			
			DynamicObject dimEntryDy = dimEntryCol.get(i);
			DynamicObject dimensionDy = dimEntryDy.getDynamicObject("dimension");
			if(dimensionDy == null) {
				continue;
			}
			
			//指标可选维度
			Long dimId = dimensionDy.getLong("id");
			// Every dimension row is checked here, including the ORG and PERIOD rows.
			if(!indexCommDimIds.contains(dimId)) {
				//维度须在指标的可选维度范围内
				addErrorMessage(dataEntity, 
						String.format(ResManager.loadKDString("维度分录中第%d行：维度不在指标的可选维度范围内，请修改。", "AgentIndexSaveValidator_15", "fi-psa-opplugin", new Object[0]), rowIndex));
			}
			
			String dimNessType = dimEntryDy.getString("dimnesstype");
			//维度组与指标必要维度组一致
			if(AgentIndexDimNessEnum.ORG.getCode().equals(dimNessType)) {
				if(!dimId.equals(fasIndexOrgDimId)) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("维度分录中第%d行：维度与指标的必要维度不一致，请修改。", "AgentIndexSaveValidator_35", "fi-psa-opplugin", new Object[0]), rowIndex));
				}
			} else if(AgentIndexDimNessEnum.PERIOD.getCode().equals(dimNessType)) {
				if(!dimId.equals(fasIndexPeriodDimId)) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("维度分录中第%d行：维度与指标的必要维度不一致，请修改。", "AgentIndexSaveValidator_35", "fi-psa-opplugin", new Object[0]), rowIndex));
				}
			}
		}
	}
	
	/**
	 * left is the first row's index; the unit category is compared before the unit id, and each
	 * mismatch returns, so a row gets at most one of the two messages.
	 */
	private void compareFasIndexAttr(ExtendedDataEntity dataEntity, DynamicObject left, DynamicObject right, int rowIndex) {
		if(left == null) {
			return;
		}
		
		//须保证所选指标的单位类型、指标单位与第1行指标一致
		if (!ObjectUtils.nullSafeEquals(left.getString("unitcategory"), right.getString("unitcategory"))) {
			addErrorMessage(dataEntity, 
					String.format(ResManager.loadKDString("指标分录中第%d行：指标的单位类型与第1行指标不一致，请修改。", "AgentIndexSaveValidator_16", "fi-psa-opplugin", new Object[0]), rowIndex));
			return;
		}
		
		if (!ObjectUtils.nullSafeEquals(left.getLong("unit_id"), right.getLong("unit_id"))) {
			addErrorMessage(dataEntity, 
					String.format(ResManager.loadKDString("指标分录中第%d行：指标的单位与第1行指标不一致，请修改。", "AgentIndexSaveValidator_17", "fi-psa-opplugin", new Object[0]), rowIndex));
			return;
		}
		
	}
	
	/**
	 * Same comparison as compareFasIndexAttr, with messages for the multi-aspect sub-entry of a
	 * derived row.
	 */
	private void compareSubDeriveIndexAttr(ExtendedDataEntity dataEntity, DynamicObject left, DynamicObject right, int rowIndex) {
		if(left == null) {
			return;
		}
		
		//衍生指标来源的单位类型、指标单位须与第一条保持一致
		if (!ObjectUtils.nullSafeEquals(left.getString("unitcategory"), right.getString("unitcategory"))) {
			addErrorMessage(dataEntity, 
					String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标来源的单位类型不一致，请修改。", "AgentIndexSaveValidator_29", "fi-psa-opplugin", new Object[0]), rowIndex));
			return;
		}
		
		if (!ObjectUtils.nullSafeEquals(left.getLong("unit_id"), right.getLong("unit_id"))) {
			addErrorMessage(dataEntity, 
					String.format(ResManager.loadKDString("衍生指标分录中第%d行：衍生指标-多口径子分录中衍生指标来源的单位不一致，请修改。", "AgentIndexSaveValidator_30", "fi-psa-opplugin", new Object[0]), rowIndex));
			return;
		}
	}
	
	/**
	 * Seeds the number and name sets from stored agent indexes, leaving out the records being
	 * saved so that re-saving one does not clash with its own stored values.
	 */
	private void loadAllIndexNumberName() {
		List<Long> currentIds = new ArrayList<Long>(this.dataEntities.length);
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			Long id = (Long) dataEntity.getBillPkId();
			// New records with no id yet, or id 0, are not excluded since nothing is stored for
			// them.
			if(id == null || id == 0) {
				continue;
			}
			
			currentIds.add(id);
		}
		
		// The query reads header and derived-entry fields together, so each header can come back
		// on several rows; the sets drop the repeats.
		QFilter idQFilter = new QFilter("id", "not in", currentIds);
		DataSet dataSet = QueryServiceHelper.queryDataSet("queryIndexNumberName", "psa_agentindex", 
				"number,name,entryentity.deriveindex,entryentity.deriveindexname", idQFilter.toArray(), null);
		try {
			for (Row row : dataSet) {
				indexNumberSet.add(row.getString("number"));
				indexNumberSet.add(row.getString("entryentity.deriveindex"));
				indexNameSet.add(row.getString("name"));
				indexNameSet.add(row.getString("entryentity.deriveindexname"));
			}
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

}
