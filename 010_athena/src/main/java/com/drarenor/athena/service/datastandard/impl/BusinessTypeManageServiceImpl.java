/*
 * Manages business type records, the data-standard entries that pair a code and name with a column
 * data type, and keeps each tenant, or the shared inner-ISV team group, inside its own rows. Adds,
 * updates, status changes and deletes go to MySQL through the mapper. Each of these first resolves
 * the tenant from the token and the team from IAM, then picks the team-group or the tenant-id
 * filter. Status changes and deletes check word dictionary rows that point at a business type and
 * refuse any that are referenced, returning "success" and "referenced" lists. Paged and by-id
 * reads can go to the remote data center instead of the local table.
 */
package com.drarenor.athena.service.datastandard.impl;

import cn.hutool.core.collection.CollUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.domain.datastandard.BusinessTypeManageRequest;
import com.drarenor.athena.domain.datastandard.UpdateValidReq;
import com.drarenor.athena.domain.datastandard.UpdateValidStandardDto;
import com.drarenor.athena.http.IamServiceApiHelper;
import com.drarenor.athena.http.dataCenter.DataCenterApiHelper;
import com.drarenor.athena.http.dataCenter.dto.ExpressionTypeDto;
import com.drarenor.athena.http.dataCenter.dto.ExpressionTypeReqDto;
import com.drarenor.athena.http.dataCenter.dto.PaginationResDto;
import com.drarenor.athena.http.dataCenter.dto.SystemInfoDto;
import com.drarenor.athena.http.dataCenter.dto.SystemInfoReqDto;
import com.drarenor.athena.mongodb.domain.other.PresetData;
import com.drarenor.athena.mysql.domain.datastandard.BusinessTypeManagePO;
import com.drarenor.athena.mysql.domain.datastandard.WordDictionaryManagePO;
import com.drarenor.athena.mysql.repository.BusinessTypeManageMapper;
import com.drarenor.athena.mysql.repository.WordDictionaryManageMapper;
import com.drarenor.athena.service.datastandard.BusinessTypeManageService;
import com.drarenor.athena.service.datastandard.DataStandardHelper;
import com.drarenor.athena.service.presetData.PresetDataService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.JsonUtil;
import com.drarenor.athena.utils.SqlSpecialCharUtil;
import com.drarenor.athena.utils.user.UserHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Log4j2
public class BusinessTypeManageServiceImpl implements BusinessTypeManageService {
	@Autowired
	private BusinessTypeManageMapper businessTypeManageMapper;
	@Autowired
	private TenantService tenantService;
	@Autowired
	private WordDictionaryManageMapper wordDictionaryManageMapper;
	@Autowired
	private IamServiceApiHelper iamServiceApiHelper;
	@Autowired
	private DataCenterApiHelper dataCenterApiHelper;

	/**
	 * Injected through the setter below rather than by field injection; only queryById uses it, to
	 * read the privatization preset.
	 */
	private PresetDataService presetDataService;

	@Autowired
	public void setPresetDataService(PresetDataService presetDataService) {
		this.presetDataService = presetDataService;
	}

	/**
	 * Whitelist of column types that add accepts; the match is exact and case-sensitive, so
	 * "varchar" is rejected while "VARCHAR" passes.
	 */
	private static final List<String> standardDataTypes = Arrays.asList("TINYTEXT", "TEXT", "MEDIUMTEXT","LONGTEXT",
			"CHAR", "VARCHAR", "JSON","FILE","MULTIPLE",
			"BIT","TINYINT","SMALLINT","INT","BIGINT",
			"FLOAT","DOUBLE","DECIMAL",
			"DATE","TIMESTAMP","DATETIME","TIME");

	/**
	 * 新增
	 * @param requestList
	 * @param token
	 * @return
	 */
	@Override
	public List<BusinessTypeManagePO> add(List<BusinessTypeManageRequest> requestList, String token) {
		// The nick name becomes both creator and editor of every new row through getPos.
		String userName = UserHelper.getCurrentUser().getNickName();
		String tenantId = tenantService.getTenantByToken(token);
		String tenantTeamId = iamServiceApiHelper.getTenantTeamId(CurThreadInfoUtils.getIamToken());
		// Inner-ISV callers read and write the shared team-id group, and all other callers are
		// limited to their own tenant id; the same split recurs in update, updateValid and
		// batchDelete.
		boolean innerIsv = DataStandardHelper.isInnerIsv(tenantTeamId);
		List<String> codes = requestList.stream().map(e->e.getCode()).collect(Collectors.toList());
		// Used as a set, so a type repeated across requests is reported once; for example
		// ["VARCHAR","STRING","STRING"] fails with only ["STRING"] in the message.
		Map<String,String> warnType = new HashMap<>();
		List<String> dataTypes = requestList.stream().map(e->e.getDataType()).collect(Collectors.toList());
		for (String dataType:dataTypes){
			if (standardDataTypes.contains(dataType)){
				continue;
			}
			warnType.put(dataType,dataType);
		}
		if (MapUtils.isNotEmpty(warnType)){
			throw new BusinessException("该数据类型暂时不支持:"+ JsonUtil.toJsonString(warnType.keySet()));
		}

		// One wrapper serves both the duplicate check and the final re-read, so the scope
		// condition added below applies to both queries.
		QueryWrapper<BusinessTypeManagePO> queryExistWrapper = getQueryExistWrapper(codes);
		List<BusinessTypeManagePO> businessTypeManagePOS;
		if (innerIsv){
			queryExistWrapper.in("team_id",DataStandardHelper.getInnerIsvTeamId());
			businessTypeManagePOS = businessTypeManageMapper.selectList(queryExistWrapper);
		} else {
			queryExistWrapper.eq("tenant_id",tenantId);
			businessTypeManagePOS = businessTypeManageMapper.selectList(queryExistWrapper);
		}

		// 判断编号是否重复
		if(!CollectionUtils.isEmpty(businessTypeManagePOS) && businessTypeManagePOS.size()>0){
			List<String> repeatCodes = businessTypeManagePOS.stream().map(e->e.getCode()).collect(Collectors.toList());
			StringBuilder sb = new StringBuilder();
			for(String temp:repeatCodes){
				sb.append(temp +",");
			}
			throw new BusinessException("编号已存在，请重新输入");
		}

		// tenantId is non-blank here only if the tenant service resolved one, and getPos copies it
		// onto every row.
		List<BusinessTypeManagePO> pos = this.<BusinessTypeManageRequest>getPos(requestList, tenantId, userName);
		try{
			// A duplicate key raised by the database, for example from a concurrent insert that
			// slipped past the check above, gets the same message as the pre-check; any other
			// failure becomes a generic add error.
			businessTypeManageMapper.addBatch(pos);
		}catch (DuplicateKeyException e){
			log.error("save business type error",e);
			throw new BusinessException("编号已存在，请重新输入");
		}catch (Exception e){
			log.error("save business type error",e);
			throw new BusinessException("业务类型新增异常");
		}
		// Re-reads the rows just stored for the requested codes, within the same scope, so the
		// caller gets database-generated fields such as ids.
		List<BusinessTypeManagePO> businessTypeManagePOResult = businessTypeManageMapper.selectList(queryExistWrapper);
		return businessTypeManagePOResult;
	}

	/**
	 * 更新
	 * @param request
	 * @param token
	 */
	@Override
	public BusinessTypeManagePO update(BusinessTypeManageRequest request, String token) {
		String code = request.getCode();
		String userName = UserHelper.getCurrentUser().getNickName();
		String tenantId = tenantService.getTenantByToken(token);
		// Here the team is resolved from the passed token, while add and queryByPage resolve it
		// from the thread's IAM token.
		String teamId = iamServiceApiHelper.getTenantTeamId(token);
		boolean innerIsv = DataStandardHelper.isInnerIsv(teamId);
		BusinessTypeManagePO businessTypeManagePO = null;
		if (innerIsv){
			businessTypeManagePO = businessTypeManageMapper.selectOne(new QueryWrapper<BusinessTypeManagePO>()
					.eq("code", code)
					.in("team_id", DataStandardHelper.getInnerIsvTeamId())
			);
		} else {
			businessTypeManagePO = businessTypeManageMapper.selectOne(new QueryWrapper<BusinessTypeManagePO>()
					.eq("code", code)
					.eq("tenant_id", tenantId)
			);
		}

		// A code outside the caller's scope is treated the same as a code that does not exist.
		if (Objects.isNull(businessTypeManagePO)){
			throw new BusinessException("This businessType does not exist");
		}

        //检验该业务类型是否被引用，根据操作设置不同的管理状态
        if (checkIsReferenced(businessTypeManagePO.getId())) {
			if (!StringUtils.equals(request.getManageStatus(), businessTypeManagePO.getManageStatus())) {
				request.setManageStatus(businessTypeManagePO.getManageStatus());
			}
		}

		// Spring's copyProperties copies every matching property, null values included, so fields
		// left null in the request overwrite the stored ones.
		BeanUtils.copyProperties(request,businessTypeManagePO);
		businessTypeManagePO.setEditBy(userName);
		businessTypeManagePO.setEditTime(new Date());
		businessTypeManageMapper.updateById(businessTypeManagePO);

		return businessTypeManagePO;
	}

	/**
	 * 分页
	 * @param pageNum
	 * @param pageSize
	 * @param token
	 * @param keyword
	 * @param manageStatus
	 * @param sourcePage
	 * @return
	 */
	@Override
	public Map<String,Object> queryByPage(long pageNum,long pageSize,String token,String keyword,String manageStatus,String sourcePage) {
		// MyBatis-Plus fills the total into this same page object during selectPage, which is why
		// the total below is read from page.
		IPage<BusinessTypeManagePO> page = new Page<>(pageNum,pageSize);
		String tenantId = tenantService.getTenantByToken(token);

		if (StringUtils.isNotEmpty(keyword)){
			// Escapes SQL wildcard characters so the LIKE filters built in getQueryWrapper match
			// the keyword literally.
			keyword = SqlSpecialCharUtil.escapeSqlSpecialChar(keyword);
		}

		String tenantTeamId = iamServiceApiHelper.getTenantTeamId(CurThreadInfoUtils.getIamToken());

		IPage<BusinessTypeManagePO> pos = businessTypeManageMapper.selectPage(page,getQueryWrapper(keyword,tenantId,tenantTeamId,sourcePage));
		Map<String,Object> result = new HashMap<>();
		result.put("queryResult",pos.getRecords());
		result.put("total",page.getTotal());
		return result;
	}

	/**
	 * 更新状态
	 * @param request
	 * @param token
	 * @return
	 */
	@Override
	public Map<String, Object> updateValid(UpdateValidReq request,String token) {
		String userName = UserHelper.getCurrentUser().getNickName();
		// Also receives requested ids that fall outside the caller's scope, because those never
		// reach ableIds.
		List<UpdateValidStandardDto> referenced = new ArrayList<>();//被引用的，不能改变状态
		List<UpdateValidStandardDto> ables = new ArrayList<>();

		String tenantId = tenantService.getTenantByToken(token);
		String teamId = iamServiceApiHelper.getTenantTeamId(token);
		boolean innerIsv = DataStandardHelper.isInnerIsv(teamId);
		List<Long> ids = request.getUpdateValidList().stream().map(UpdateValidStandardDto::getId).collect(Collectors.toList());
		// Only ids that belong to the caller's team group or tenant survive this query; ids
		// outside it are dropped silently.
		QueryWrapper<BusinessTypeManagePO> scopedWrapper = new QueryWrapper<BusinessTypeManagePO>().in("id", ids);
		if (innerIsv) {
			scopedWrapper.in("team_id", DataStandardHelper.getInnerIsvTeamId());
		} else {
			scopedWrapper.eq("tenant_id", tenantId);
		}
		List<BusinessTypeManagePO> updateValidReqList = businessTypeManageMapper.selectList(scopedWrapper);
		List<Long> ownedIds = new ArrayList<>();
		if (CollUtil.isNotEmpty(updateValidReqList)) {
			for (BusinessTypeManagePO owned : updateValidReqList) {
				ownedIds.add(owned.getId());
			}
		}
		if (CollUtil.isNotEmpty(updateValidReqList)) {
			for (BusinessTypeManagePO businessTypeManagePO : updateValidReqList) {
				Long id = businessTypeManagePO.getId();
				// Stamps the stored tenant id onto the matching request entry, so the batch update
				// writes the row's own tenant rather than one from the request.
				for (UpdateValidStandardDto dto : request.getUpdateValidList()) {
					Long requestId = dto.getId();
					if (requestId.equals(id)) {
						dto.setTenantId(businessTypeManagePO.getTenantId());
						break;
					}
				}
			}
		}

		// ownedIds is a fresh list, so it is safe to pass here, since
		// removeReferencedBusinessTypes removes entries from the list it is given.
		List<Long> ableIds = removeReferencedBusinessTypes(ownedIds);
		for (UpdateValidStandardDto dto : request.getUpdateValidList()){
			// An entry becomes updatable only if it is in scope and no word dictionary row
			// references it; for example ids [1,2,3] with 3 out of scope and 2 referenced give
			// success [1] and referenced [2,3].
			if (!CollectionUtils.isEmpty(ableIds) && ableIds.contains(dto.getId())){
				ables.add(dto);
			} else {
				referenced.add(dto);
			}
		}
		if (!CollectionUtils.isEmpty(ables)){
			// A null tenant makes getPos keep the tenant id copied from each entry, which was set
			// from the stored row above.
			List<BusinessTypeManagePO> pos = this.<UpdateValidStandardDto>getPos(ables,null,userName);
			businessTypeManageMapper.updateBatch(pos);
		}
		Map<String,Object> result = new HashMap<>();
		result.put("success",ables);
		result.put("referenced",referenced);
		return result;
	}

	/**
	 * 删除
	 * @param codes 每项含 "id" 与 "code"
	 * @return
	 */
	@Override
	public Map<String,Object> batchDelete(List<Map<String,String>> codes,String token) {
		String tenantId = tenantService.getTenantByToken(token);
		String teamId = iamServiceApiHelper.getTenantTeamId(token);
		boolean innerIsv = DataStandardHelper.isInnerIsv(teamId);
		// Long.parseLong throws NumberFormatException for a missing or non-numeric "id", which
		// aborts the whole call before any delete.
		List<Long> allIds = codes.stream().map(e->Long.parseLong(e.get("id"))).collect(Collectors.toList());
		List<Long> ownedIds = new ArrayList<>();
		if (!CollectionUtils.isEmpty(allIds)) {
			QueryWrapper<BusinessTypeManagePO> scopedWrapper = new QueryWrapper<BusinessTypeManagePO>().in("id", allIds);
			if (innerIsv) {
				scopedWrapper.in("team_id", DataStandardHelper.getInnerIsvTeamId());
			} else {
				scopedWrapper.eq("tenant_id", tenantId);
			}
			// Narrows the requested ids to those the caller may delete, using the same
			// team-or-tenant filter as the other write paths.
			ownedIds = businessTypeManageMapper.selectList(scopedWrapper).stream().map(BusinessTypeManagePO::getId).collect(Collectors.toList());
		}
		List<Long> delAbles = removeReferencedBusinessTypes(ownedIds);
		if (!CollectionUtils.isEmpty(delAbles)){
			if (innerIsv){
				// The scope condition is repeated on the delete itself, so only in-scope rows can
				// be removed even though delAbles was already filtered.
				businessTypeManageMapper.delete(new QueryWrapper<BusinessTypeManagePO>().in("team_id",DataStandardHelper.getInnerIsvTeamId()).in("id",delAbles));
			}else {
				businessTypeManageMapper.delete(new QueryWrapper<BusinessTypeManagePO>().eq("tenant_id",tenantId).in("id",delAbles));
			}
		}
		List<String> delAbleCodes = new ArrayList<>();
		List<String> referencedCodes = new ArrayList<>();
		// Reports by code in request order; codes that were out of scope or referenced both land
		// in "referenced".
		for (Map<String,String> codeMap :codes) {
			if (!CollectionUtils.isEmpty(delAbles) && delAbles.contains(Long.parseLong(codeMap.get("id")))) {
				delAbleCodes.add(codeMap.get("code"));
			} else {
				referencedCodes.add(codeMap.get("code"));
			}
		}
		Map<String,Object> result = new HashMap<>();
		result.put("success",delAbleCodes);
		result.put("referenced",referencedCodes);
		return result;
	}

	/**
	 * 从ids中过滤 被引用的id
	 * @param ids
	 * @return
	 */
	private List<Long> removeReferencedBusinessTypes(List<Long> ids) {
		// Empty or null input returns a new empty list without querying the word dictionary table.
		if (CollectionUtils.isEmpty(ids)){
			return new ArrayList<>();
		}

		List<Long> modelFieldRefIds = new ArrayList<>();

		// Any word dictionary row whose relate_business_type_id is in ids marks that business type
		// as referenced.
		List<WordDictionaryManagePO> wordDictionaryReferencedIds = wordDictionaryManageMapper.selectList(new QueryWrapper<WordDictionaryManagePO>().in("relate_business_type_id", ids));
		List<Long> wordDicRefIds = new ArrayList<>();
		if (!CollectionUtils.isEmpty(wordDictionaryReferencedIds)) {
			wordDicRefIds = wordDictionaryReferencedIds.stream().map(WordDictionaryManagePO::getRelateBusinessTypeId).collect(Collectors.toList());
		}

		// 去重
		List<Long> allRef = Stream.of(modelFieldRefIds, wordDicRefIds)
				.flatMap(Collection::stream)
				.distinct()
				.collect(Collectors.toList());

		// Removes from the caller's list itself and returns it, so the argument is changed in
		// place.
		ids.removeAll(allRef);
		return ids;
	}

	/**
	 * 停用管控
	 * @param codes
	 * @return
	 */
	@Override
	public Map<String, Object> disableCheck(List<Map<String,String>> codes,String token) {
		// Unlike batchDelete and updateValid, this check applies no tenant or team filter; it only
		// tests the ids for word dictionary references.
		List<Long> allIds = codes.stream().map(e->Long.parseLong(e.get("id"))).collect(Collectors.toList());
		List<Long> ables = removeReferencedBusinessTypes(allIds);
		List<String> ableCodes = new ArrayList<>();
		List<String> referencedCodes = new ArrayList<>();
		for (Map<String,String> codeMap :codes) {
			if (!CollectionUtils.isEmpty(ables) && ables.contains(Long.parseLong(codeMap.get("id")))) {
				ableCodes.add(codeMap.get("code"));
			} else {
				referencedCodes.add(codeMap.get("code"));
			}
		}
		Map<String,Object> result = new HashMap<>();
		result.put("success",ableCodes);
		result.put("referenced",referencedCodes);
		return result;
	}

	/**
	 * 分页
	 *
	 * @param expressionTypeReqDto 入参
	 * @return 分页
	 */
	@Override
	public Map<String, Object> queryByPageV2(ExpressionTypeReqDto expressionTypeReqDto) {
		// Paging and filtering are done by the data center; each remote expression type is
		// converted into the local business type shape.
		PaginationResDto<List<ExpressionTypeDto>> listPaginationResDto = dataCenterApiHelper.queryExpressionType(expressionTypeReqDto);
		Map<String, Object> result = new HashMap<>();
		List<ExpressionTypeDto> expressionTypeDtoList = listPaginationResDto.getLists();
		List<BusinessTypeManagePO> res = expressionTypeDtoList.stream().map(e -> e.convertBusinessType()).collect(Collectors.toList());
		result.put("queryResult", res);
		result.put("total", listPaginationResDto.getTotalCount());
		return result;
	}


	/**
	 * 用于重新编辑取数
	 *
	 * @param businessTypeId
	 * @return
	 */
	@Override
	public BusinessTypeManagePO queryById(Long businessTypeId) {
		// Boolean.valueOf is true only for the text "true", in any case; any other value,
		// including null, falls through to the remote lookup.
		PresetData presetDataObject = presetDataService.getPresetDataObject("isPrivatization");
		if (Boolean.valueOf(presetDataObject.getValue())) {
			return businessTypeManageMapper.selectById(businessTypeId);
		}

		ExpressionTypeReqDto expressionTypeReqDto = new ExpressionTypeReqDto();
		//不过滤
		expressionTypeReqDto.setState(null);
		expressionTypeReqDto.setIdList(Arrays.asList(businessTypeId));
		PaginationResDto<List<ExpressionTypeDto>> listPaginationResDto = dataCenterApiHelper.queryExpressionType(expressionTypeReqDto);
		// If the plain id lookup finds nothing, it is retried once, limited to the system ids
		// returned by the data center's system info query.
		if (CollectionUtils.isEmpty(listPaginationResDto.getLists())) {
			SystemInfoReqDto systemInfoReqDto = SystemInfoReqDto.create();
			PaginationResDto<List<SystemInfoDto>> systemInfos = dataCenterApiHelper.querySystemInfo(systemInfoReqDto);
			if (!CollectionUtils.isEmpty(systemInfos.getLists())) {
				Collection<Integer> systemIds = systemInfos.getLists().stream().map(SystemInfoDto::getId).collect(Collectors.toSet());
				expressionTypeReqDto.setSystemIdList(systemIds);
				listPaginationResDto = dataCenterApiHelper.queryExpressionType(expressionTypeReqDto);
			}
		}
		if (CollectionUtils.isEmpty(listPaginationResDto.getLists())) {
			return null;
		}
		// Only the first match is used; a null return means neither lookup found the id.
		ExpressionTypeDto expressionTypeDto = listPaginationResDto.getLists().get(0);
		return expressionTypeDto.convertBusinessType();
	}

	/**
	 * 判断该业务类型是否被引用
	 * @param id
	 * @return
	 */
	private boolean checkIsReferenced(Long id) {
		// A null count is read as not referenced.
		Integer countWord = wordDictionaryManageMapper.count(id);
		return Objects.nonNull(countWord) && countWord > 0;
	}

	/**
	 * Generic over the request type because it copies by matching property names; add passes
	 * BusinessTypeManageRequest and updateValid passes UpdateValidStandardDto.
	 */
	private <T> List<BusinessTypeManagePO> getPos(List<T> requestList, String tenantId, String userName) {
		List<BusinessTypeManagePO> pos = new ArrayList<>();
		for (T request:requestList){
			BusinessTypeManagePO po = new BusinessTypeManagePO();
			BeanUtils.copyProperties(request,po);
			// A blank tenant id leaves whatever tenant id was copied from the request untouched.
			if (StringUtils.isNotBlank(tenantId)){
				po.setTenantId(tenantId);
			}
			po.setCreateBy(userName);
			po.setEditTime(new Date());
			po.setEditBy(userName);
			po.setCreateTime(new Date());
			// Asks IAM for the team id once per element, so a batch of n items makes n calls.
			po.setTeamId(iamServiceApiHelper.getTenantTeamId(CurThreadInfoUtils.getIamToken()));
			pos.add(po);
		}
		return pos;
	}

	/**
	 * Builds the scope, status and keyword filter for queryByPage, newest edits first.
	 */
	private QueryWrapper<BusinessTypeManagePO> getQueryWrapper(String keyword, String tenantId, String teamId, String sourcePage) {
		QueryWrapper<BusinessTypeManagePO> queryWrapper = new QueryWrapper<>();

		boolean innerIsv = DataStandardHelper.isInnerIsv(teamId);

		// For the model-driven page only active ("Y") rows are listed: the shared team group's for
		// inner ISVs, and for others the shared group's plus their own tenant's.
		if ("modelDriven".equals(sourcePage)) {
			//team_id in () and (manage_status = ‘Y’)
			// 若是内部伙伴,则看不到自己租户创建的
			if (innerIsv) {
				queryWrapper.in("team_id", DataStandardHelper.getInnerIsvTeamId())
						.eq("manage_status", "Y");
			} else {
				// （ （team_id in () and (manage_status = Y） or (租户为自己 and (manage_status = ‘Y’）
				queryWrapper.and(w -> w.and(qw -> qw.in("team_id", DataStandardHelper.getInnerIsvTeamId()).eq("manage_status", "Y"))
						.or(qw -> qw.eq("tenant_id", tenantId).eq("manage_status", "Y")));
			}
		} else {
			// Other pages let a normal tenant see all of its own rows in any status, plus active
			// rows of the shared team group.
			if (innerIsv) {
				queryWrapper.in("team_id", DataStandardHelper.getInnerIsvTeamId());
			} else {
				// （租户为自己） or (team_id in () and (manage_status = ‘Y’))
				queryWrapper.and(w -> w.and(i -> i.eq("tenant_id", tenantId))
						.or(i -> i.eq("manage_status", "Y").in("team_id", DataStandardHelper.getInnerIsvTeamId())));
			}
		}

		// The keyword matches code or name as typed and data_type in upper case, because stored
		// types follow the upper-case whitelist; the OR group is bracketed so it cannot widen the
		// scope filter.
		if (StringUtils.isNotEmpty(keyword)){
			queryWrapper.and(qw ->
					qw.like("code",keyword).
							or().like("name",keyword)
							.or().like("data_type",keyword.toUpperCase())
			);
		}
		queryWrapper.orderByDesc("edit_time");
		return queryWrapper;
	}

	/**
	 * Matches by code only; callers add the team or tenant condition before using it.
	 */
	private QueryWrapper<BusinessTypeManagePO> getQueryExistWrapper(List<String> codes) {
		QueryWrapper<BusinessTypeManagePO> queryWrapper = new QueryWrapper<>();
		queryWrapper.in("code",codes);
		return queryWrapper;
	}


}
