/*
 * Stores and queries custom-control configurations held in two kinds of documents.
 * ApplicationCustomConfig records are reached through MongoMultiRepositoryDecorator and filtered
 * by application or adpCode. SysApplicationCustomConfig records and their
 * SysApplicationCustomConfigShare rows are reached through MongoPrimaryRepositoryDecorator and
 * filtered by tenant or adpCode. Name and control-type uniqueness checks go through
 * judgeSelectResult and getRepeatControlType. These run one query against the Sys documents, then
 * against ApplicationCustomConfig inside SwitchDatabaseUtils.switchStandardDatabase and
 * switchIndividualDatabase. List queries share simpleInfoListQueryCondition, which sorts newest
 * first and trims the returned fields.
 */
package com.drarenor.athena.dao.mongodao.appCustomConfig;

import com.drarenor.athena.mongodb.domain.appCustomConfig.ApplicationCustomConfig;
import com.drarenor.athena.mongodb.domain.appCustomConfig.CustomControlRes;
import com.drarenor.athena.mongodb.domain.appCustomConfig.SysApplicationCustomConfig;
import com.drarenor.athena.mongodb.domain.appCustomConfig.SysApplicationCustomConfigShare;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.mongodb.repository.MongoPrimaryRepositoryDecorator;
import com.drarenor.athena.utils.SwitchDatabaseUtils;
import com.drarenor.athena.utils.UpdateUtils;

import jakarta.annotation.Resource;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Field;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

/**
 * @desription 模型定制化相关 Dao
 */
@Repository
@Slf4j
public class ApplicationCustomConfigMongoDao {

    @Resource
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Resource
    private MongoPrimaryRepositoryDecorator mongoPrimaryRepositoryDecorator;

    public void insert(ApplicationCustomConfig applicationCustomConfig){
        mongoMultiRepositoryDecorator.insert(applicationCustomConfig);
    }

    public void updateById(ApplicationCustomConfig applicationCustomConfig) {
        // The filter needs both id and application to match. A config whose application differs
        // from the stored one updates no document, and only the first match is changed.
        Criteria criteria = Criteria.where("id").is(applicationCustomConfig.getId())
                .and("application").is(applicationCustomConfig.getApplication());
        Query query = new Query(criteria);
        mongoMultiRepositoryDecorator.updateFirst(query,UpdateUtils.getUpdate(applicationCustomConfig),ApplicationCustomConfig.class);
    }

    public List<ApplicationCustomConfig> find(Query query){
        return mongoMultiRepositoryDecorator.find(query,ApplicationCustomConfig.class);
    }

    public ApplicationCustomConfig findOne(String adpCode){
        // Fetches every document with this adpCode and keeps the first. An empty result gives null
        // rather than an exception.
        List<ApplicationCustomConfig> applicationCustomConfigList = find(new Query(Criteria.where("adpCode").is(adpCode)));
        return applicationCustomConfigList.isEmpty()? null:applicationCustomConfigList.get(0);
    }

    public void deleteByAdpCode(String adpCode) {
        mongoMultiRepositoryDecorator.remove(new Query(Criteria.where("adpCode").is(adpCode)),ApplicationCustomConfig.class);
    }

    /**
     * 判断是否存在同名模块
     * @param name
     * @return
     */
    public boolean checkIsExistPluginName(String name) {
        // The criteria feed judgeSelectResult, which runs them against both
        // SysApplicationCustomConfig and ApplicationCustomConfig. A name taken in either kind of
        // document therefore counts as a clash.
        Criteria criteria = Criteria.where("name").is(name);
        return judgeSelectResult(criteria);
    }

    /**
     * 判断是否存在同名模块，排除本身
     * @param name
     * @param adpCode
     * @return
     */
    public boolean checkIsExistPluginNameExcludeCurId(String name, String adpCode) {
        // The ne on adpCode leaves out the record being edited. Renaming a module to its own
        // current name then does not report a clash.
        Criteria criteria = Criteria.where("name").is(name).and("adpCode").ne(adpCode);
        return judgeSelectResult(criteria);
    }

    /**
     * 根据adpcode查询实体
     * @param adpCode
     * @return
     */
    public ApplicationCustomConfig findByAdpCode(String adpCode){
        Criteria criteria = Criteria.where("adpCode").is(adpCode);
        return mongoMultiRepositoryDecorator.findOne(new Query(criteria),ApplicationCustomConfig.class);
    }

    /**
     * 查询系统定制化前端控件列表（租户下列表）
     * @param tenantId
     * @return
     */
    public List<SysApplicationCustomConfig> findSysByAdpTenantId(String tenantId) {
        Criteria criteria = Criteria.where("adpTenantId").is(tenantId);
        // The shared helper adds a descending createDate sort and a field projection, so the
        // returned objects hold only the listed fields.
        Query query = simpleInfoListQueryCondition(criteria);
        return mongoPrimaryRepositoryDecorator.find(query,SysApplicationCustomConfig.class);
    }

    public List<SysApplicationCustomConfigShare> findSysShareByShareTenantId(String tenantId) {
        Criteria criteria = Criteria.where("shareTenantId").is(tenantId);
        // Unlike findSysByAdpTenantId, no sort or projection is applied, so whole share documents
        // come back in the store's order.
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query, SysApplicationCustomConfigShare.class);
    }

    /**
     * 根据adpcode查询共享租户list
     * @param adpCode
     * @return
     */
    public List<SysApplicationCustomConfigShare> findSysShareByAdpCode(String adpCode) {
        Criteria criteria = Criteria.where("adpCode").is(adpCode);
        Query query = new Query(criteria);
        return mongoPrimaryRepositoryDecorator.find(query, SysApplicationCustomConfigShare.class);
    }

    /**
     * 通过控件唯一码查询唯一一个控件信息
     * @param adpCode
     * @return
     */
    public SysApplicationCustomConfig findSysByAdpCode(String adpCode) {
        Criteria criteria = Criteria.where("adpCode").is(adpCode);
        return mongoPrimaryRepositoryDecorator.findOne(new Query(criteria), SysApplicationCustomConfig.class);
    }

    /**
     * 创建系统自定义控件
     * @param sysApplicationCustomConfig
     */
    public void insertSys(SysApplicationCustomConfig sysApplicationCustomConfig) {
        mongoPrimaryRepositoryDecorator.insert(sysApplicationCustomConfig);
    }

    public void insertSysShare(SysApplicationCustomConfigShare sysApplicationCustomConfigShare) {
        mongoPrimaryRepositoryDecorator.insert(sysApplicationCustomConfigShare);

    }

    /**
     * 查询个人定制化前端控件列表
     * @param application
     */
    public List<ApplicationCustomConfig> selectListByApplication(String application) {
        Criteria criteria = Criteria.where("application").is(application);
        // Uses the same sort and projection as the Sys list. Callers get summary fields only, not
        // the full customControl entries.
        Query query = simpleInfoListQueryCondition(criteria);
        return mongoMultiRepositoryDecorator.find(query,ApplicationCustomConfig.class);
    }

    /**
     * 列表查询简化字段
     * @param criteria
     * @return
     */
    private Query simpleInfoListQueryCondition(Criteria criteria) {
        // The sort is newest first by createDate. The inclusion list below means fields not named,
        // such as the rest of each customControl entry, are not returned.
        Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "createDate"));//排序
        Field fields = query.fields();
        fields.include("adpCode");
        fields.include("name");
        fields.include("description");
        fields.include("lang");
        fields.include("adpTenantId");
        fields.include("path");
        fields.include("chunkName");
        fields.include("isMF");
        fields.include("customControl.type");
        fields.include("customControl.title");
        fields.include("customControl.lang");
        return query;
    }

    public void save(ApplicationCustomConfig applicationCustomConfig) {
        mongoMultiRepositoryDecorator.save(applicationCustomConfig);
    }

    /**
     * 是否存在系统控件与个人控件type一致
     * @param typeList
     * @return
     */
    public boolean checkIsExistControlType(List<String> typeList) {
        // Matches a document when any of its customControl entries has a type in the list. The
        // check spans Sys documents and both ApplicationCustomConfig lookups via
        // judgeSelectResult.
        Criteria criteria = Criteria.where("customControl.type").in(typeList);
        return judgeSelectResult(criteria);
    }

    /**
     * 返回重复的控件type
     * @param typeList
     * @return
     */
    public List<String> selectExistControlType(List<String> typeList) {
        Criteria criteria = Criteria.where("customControl.type").in(typeList);
        // Same match as checkIsExistControlType, but it returns which of the given types are
        // already used instead of a yes or no.
        return getRepeatControlType(criteria, typeList);
    }

    /**
     * 判断是否存在同名模块type，排除本身
     * @param typeList
     * @param adpCode
     * @return
     */
    public boolean checkIsExistControlTypeExcludeCur(List<String> typeList, String adpCode) {
        // Adds the ne on adpCode so the control's own existing types are not reported as
        // duplicates of themselves.
        Criteria criteria = Criteria.where("customControl.type").in(typeList).and("adpCode").ne(adpCode);
        return  judgeSelectResult(criteria);
    }

    /**
     * Tries three sources in order and returns true at the first that has a match. The order is
     * the Sys documents, then ApplicationCustomConfig under switchStandardDatabase, then under
     * switchIndividualDatabase. The same Criteria run against both document classes, so the field
     * names they use must exist in both.
     */
    private boolean judgeSelectResult(Criteria criteria) {
        //只需要知道是否存在即可
        Query query = new Query(criteria).limit(1);
        // The limit of 1 is enough here, because only whether the count is above zero matters.
        long count = mongoPrimaryRepositoryDecorator.count(query,SysApplicationCustomConfig.class);
        if (count>0) {
            return true;
        }

        count =SwitchDatabaseUtils.switchStandardDatabase(() -> mongoMultiRepositoryDecorator.count(query,ApplicationCustomConfig.class));
        if (count>0) {
            return true;
        }

        count =SwitchDatabaseUtils.switchIndividualDatabase(() -> mongoMultiRepositoryDecorator.count(query,ApplicationCustomConfig.class));
        if (count>0) {
            return true;
        }
        return false;
    }

    /**
     * 返回重复的控件type，排除本身
     * @param typeList
     * @param adpCode
     * @return
     */
    public List<String> selectExistControlTypeExcludeCur(List<String> typeList, String adpCode) {
        Criteria criteria = Criteria.where("customControl.type").in(typeList).and("adpCode").ne(adpCode);
        return getRepeatControlType(criteria, typeList);
    }

    public List<SysApplicationCustomConfigShare> selectExistShareTenantId(String adpCode) {
        // Only share rows with status "Y" are returned; rows with any other status value are
        // ignored.
        Criteria criteria = Criteria.where("adpCode").is(adpCode).and("status").is("Y");
        Query query = new Query(criteria);
        List<SysApplicationCustomConfigShare> sysApplicationCustomConfigs = mongoPrimaryRepositoryDecorator.find(query, SysApplicationCustomConfigShare.class);
        return sysApplicationCustomConfigs;
    }

    /**
     * 获取重复的控件type
     */
    @NotNull
    private List<String> getRepeatControlType(Criteria criteria,List<String> typeList) {
        // The projection keeps only customControl.type, since the type values are all this method
        // reads.
        Query query = new Query(criteria);
        Field fields = query.fields();
        fields.include("customControl.type");
        // A set turns the later filter into hash lookups.
        Set<String> typeSet = new HashSet<>(typeList);

        //系统控件
        List<SysApplicationCustomConfig> sysApplicationCustomConfigs = mongoPrimaryRepositoryDecorator.find(query,SysApplicationCustomConfig.class);

        //标准库与个人库下的个人控件
        List<ApplicationCustomConfig> applicationCustomConfigs = SwitchDatabaseUtils.switchStandardDatabase(() -> mongoMultiRepositoryDecorator.find(query,ApplicationCustomConfig.class));
        // The same Query object is reused for all three finds, so all three sources are searched
        // with identical criteria and projection.
        List<ApplicationCustomConfig> individualApplicationCustomConfigs = SwitchDatabaseUtils.switchIndividualDatabase(() -> mongoMultiRepositoryDecorator.find(query,ApplicationCustomConfig.class));

        //提取控件列表
        List<List<CustomControlRes>> controlList = applicationCustomConfigs.stream().map(ApplicationCustomConfig::getCustomControl).collect(Collectors.toList());
        // Results are gathered in a fixed order: standard, then individual, then Sys. This order
        // sets the order of the returned types.
        controlList.addAll(individualApplicationCustomConfigs.stream().map(ApplicationCustomConfig::getCustomControl).collect(Collectors.toList()));
        controlList.addAll(sysApplicationCustomConfigs.stream().map(SysApplicationCustomConfig::getCustomControl).collect(Collectors.toList()));
        // Filtering again is needed because $in matches whole documents, so other controls in a
        // matched document come back with unrelated types. For example, with typeList [a, b] and
        // stored controls of types [a, x] and [a], the flattened list [a, x, a] filters to [a, a]
        // and distinct gives [a].
        return controlList.stream().flatMap(Collection::stream)
                .map(CustomControlRes::getType)
                .filter(t -> typeSet.contains(t))
                .distinct()
                .collect(Collectors.toList());
    }

    public void saveSys(SysApplicationCustomConfig sysApplicationCustomConfig) {
        mongoPrimaryRepositoryDecorator.save(sysApplicationCustomConfig);
    }

    public void deleteSysByAdpCode(String adpCode) {
        mongoPrimaryRepositoryDecorator.remove(new Query(Criteria.where("adpCode").is(adpCode)),SysApplicationCustomConfig.class);
    }

    /**
     * 通过应用查询全部ui定义控件信息
     * @param application
     * @return
     */
    public List<ApplicationCustomConfig> selectCustomControlByApplication(String application) {
        // The projection includes the whole customControl array plus name and lang, unlike the
        // list queries that keep only a few subfields.
        Criteria criteria = Criteria.where("application").is(application);
        Query query = new Query(criteria);
        Field fields = query.fields();
        fields.include("customControl");
        fields.include("name");
        fields.include("lang");
        return mongoMultiRepositoryDecorator.find(query,ApplicationCustomConfig.class);
    }

    public List<SysApplicationCustomConfig> selectSysCustomControlByTenantId(String tenantId) {
        Criteria criteria = Criteria.where("adpTenantId").is(tenantId);
        Query query = new Query(criteria);
        Field fields = query.fields();
        fields.include("customControl");
        fields.include("name");
        fields.include("lang");
        return mongoPrimaryRepositoryDecorator.find(query,SysApplicationCustomConfig.class);
    }

    /**
     * 查询个人控件所有type属性
     * @param application
     * @return
     */
    public List<ApplicationCustomConfig> selectAppControlType(String application) {
        // Returns only adpCode and the type of each customControl entry, so callers can map types
        // back to their owning config.
        Criteria criteria1 = Criteria.where("application").is(application);
        Query query1 = new Query(criteria1);
        Field fields1 = query1.fields();
        fields1.include("adpCode");
        fields1.include("customControl.type");
        return mongoMultiRepositoryDecorator.find(query1,ApplicationCustomConfig.class);
    }

    public List<SysApplicationCustomConfig> selectSysControlType(String tenantId){
        // This is the Sys counterpart of selectAppControlType. It filters by adpTenantId and uses
        // the same two-field projection.
        Criteria criteria2 = Criteria.where("adpTenantId").is(tenantId);
        Query query2 = new Query(criteria2);
        Field fields2 = query2.fields();
        fields2.include("adpCode");
        fields2.include("customControl.type");
        return mongoPrimaryRepositoryDecorator.find(query2,SysApplicationCustomConfig.class);
    }

    public List<SysApplicationCustomConfig> selectSysExcludeCustomControl(List<String> adpCodes) {
        Criteria criteria = Criteria.where("adpCode").in(adpCodes);
        Query query2 = new Query(criteria);
        Field fields2 = query2.fields();
        // Excluding customControl returns every other field, leaving out the control array.
        fields2.exclude("customControl");
        return mongoPrimaryRepositoryDecorator.find(query2,SysApplicationCustomConfig.class);
    }


    /**
     * 查询系统定制化前端控件列表
     * @param codeList
     */
    public List<SysApplicationCustomConfig> findSysByAdpCodeList(List<String> codeList) {
        Criteria criteria = Criteria.where("adpCode").in(codeList);
        // An $in on adpCode with the summary projection and newest-first sort; an empty list
        // matches nothing.
        Query query = simpleInfoListQueryCondition(criteria);
        return mongoPrimaryRepositoryDecorator.find(query,SysApplicationCustomConfig.class);
    }

    /**
     * 控件分享列表查询
     * @param codeList
     */
    public List<SysApplicationCustomConfig> findSysByAdpCodeList4Share(List<String> codeList) {
        Criteria criteria = Criteria.where("adpCode").in(codeList);
        // Applies the same sort as findSysByAdpCodeList but no projection, so full Sys documents
        // are returned.
        Query query = new Query(criteria).with(Sort.by(Sort.Direction.DESC, "createDate"));//排序
        return mongoPrimaryRepositoryDecorator.find(query,SysApplicationCustomConfig.class);
    }
}
