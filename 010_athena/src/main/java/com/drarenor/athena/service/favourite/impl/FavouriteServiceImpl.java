/*
 * Manages the current user's favourite templates in MongoDB: creating, updating, listing, copying
 * and deleting them, with ownership checked against the current user and the tenant resolved from
 * the IAM token. Public and private listings in queryFavourite are cached in Redis lists and
 * refilled from Mongo when a list is empty. A favourite of category "DTD" holds task and
 * data-state records. Creating or copying one writes copies of those records into the matching
 * "...Snapshot" collections, tagged with the template code, plus a dataGroup_snapshot document;
 * deleting one removes them by that code. Most writes also queue an operation record through
 * RecordCommitLocal, tagged "create", "update" or "delete".
 */
package com.drarenor.athena.service.favourite.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.FavouriteConstant;
import com.drarenor.athena.dao.mongodao.data.DataStateMongoDao;
import com.drarenor.athena.dao.mongodao.favourite.FavouriteMongoDao;
import com.drarenor.athena.dao.mongodao.task.TaskMongoDao;
import com.drarenor.athena.dto.CopyDataResDto;
import com.drarenor.athena.dto.favourite.DTDFavouriteDto;
import com.drarenor.athena.dto.favourite.DTDFavouriteReqDto;
import com.drarenor.athena.dto.favourite.FavouriteBasicInfoReqDto;
import com.drarenor.athena.dto.favourite.FavouriteListResDto;
import com.drarenor.athena.enums.FavouriteTypeEnum;
import com.drarenor.athena.mongodb.domain.data.DataGroup;
import com.drarenor.athena.mongodb.domain.data.DataGroupSnapshot;
import com.drarenor.athena.mongodb.domain.data.DataState;
import com.drarenor.athena.mongodb.domain.favourite.Favourite;
import com.drarenor.athena.mongodb.domain.task.Task;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.domain.archive.CollectionPKPO;
import com.drarenor.athena.mysql.repository.CollectionPKMapper;
import com.drarenor.athena.service.RedisService;
import com.drarenor.athena.service.copy.CopyDataService;
import com.drarenor.athena.service.data.DataService;
import com.drarenor.athena.service.dtd.DTDService;
import com.drarenor.athena.service.favourite.FavouriteService;
import com.drarenor.athena.service.task.TaskService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.operation.OperationRecordWrapper;
import com.drarenor.athena.utils.operation.aspect.RecordCommitLocal;
import com.drarenor.athena.utils.user.UserHelper;

import io.jsonwebtoken.lang.Assert;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class FavouriteServiceImpl implements FavouriteService {

    /**
     * Primary Mongo repository, used for queries by raw collection name ("favourite",
     * "dataGroup_snapshot") and for the generic snapshot inserts and removals.
     */
    @Autowired
    @Qualifier("mongoPrimaryRepositoryDecorator")
    private MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    @Autowired
    private RedisService redisService;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private CopyDataService copyDataService;
    @Autowired
    private FavouriteMongoDao favouriteMongoDao;
    @Autowired
    private DTDService dtdService;
    @Autowired
    private CollectionPKMapper collectionPKMapper;
    @Autowired
    private TaskService taskService;
    @Autowired
    DataService dataService;
    @Autowired
    private TaskMongoDao taskMongoDao;
    @Autowired
    private DataStateMongoDao dataStateMongoDao;

    /**
     * A blank code means create; any other code means a partial update of the document with that
     * code. The update is an upsert, so an unknown code creates a new document.
     */
    @Override
    public void saveFavourite(Favourite favourite, String token){
        // The category is read and written back unchanged in the builder chain below, so a create
        // never alters it.
        String category = favourite.getCategory();
        if(StrUtil.isBlank(favourite.getCode())){
            String tenantId = tenantService.getTenantByToken(token);
            // The new code is a UUID without dashes. Every later lookup, update and snapshot link
            // uses this code, not the Mongo object id.
            String code = IdUtil.fastSimpleUUID();
            favourite.setCategory(category).setCode(code).setCreateTime(new Date()).setUpdateTime(new Date())
                    .setTenantId(tenantId).setUserId(UserHelper.getCurrentUser().getId());
            mongoUserRepositoryDecorator.insert(favourite);
            RecordCommitLocal.add(new OperationRecordWrapper(favourite.getApplication(), "favourite",
                    JSON.parseObject(JSON.toJSONString(favourite)), "create"));
        }else {
            // Serializing through fastjson drops null properties by default, so only fields the
            // caller actually set become $set operations below. Unset fields keep their stored
            // values.
            String json = JSON.toJSONString(favourite);
            JSONObject jsonObject = JSON.parseObject(json);
            // The ownership and timestamp fields are removed so a caller cannot reassign the owner
            // or backdate the record. updateTime is set explicitly just below.
            jsonObject.fluentRemove("createTime").fluentRemove("updateTime").fluentRemove("userId")
                    .fluentRemove("tenantId");
            Favourite existFavourite = mongoUserRepositoryDecorator.findOne(new Query(Criteria.where("code").is(favourite.getCode())),
                        "favourite", Favourite.class);
            // The owner check runs only when a document already exists. If it is missing, the
            // upsert inserts one, which then has none of the ownership fields stripped above.
            if(existFavourite != null && (!Objects.equals(existFavourite.getUserId(), UserHelper.getCurrentUser().getId())
                    || !Objects.equals(existFavourite.getTenantId(), tenantService.getTenantByToken(token)))){
                throw new BusinessException("非本人添加模板无权修改！");
            }

            Update update = new Update();
            jsonObject.forEach((k, v) -> update.set(k, v));
            update.set("updateTime", new Date());
            mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(favourite.getCode())), update, "favourite", favourite.getApplication());
            // Re-read after the upsert, so the operation record holds the stored state after the
            // update, not the request payload.
            Favourite oldFavourite= mongoUserRepositoryDecorator.findOne(new Query(Criteria.where("code").is(favourite.getCode())),
                        "favourite", Favourite.class);
            RecordCommitLocal.add(new OperationRecordWrapper(favourite.getApplication(), "favourite",
                    JSON.parseObject(JSON.toJSONString(oldFavourite)), "update"));
        }
    }

    /**
     * PUBLIC reads one shared Redis list per category. Any other type reads a per-user list whose
     * key is the category's private key followed by the user id.
     */
    @Override
    public List<Object> queryFavourite(String type, String category) {
        List<Object> baseFavourites;
        if(FavouriteTypeEnum.PUBLIC.getCode().equals(type)){
            // lRange with 0 to -1 returns the whole list, so any non-empty cache is returned as-is
            // without consulting Mongo.
            baseFavourites = redisService.lRange(FavouriteConstant.getREDIS_PUBLIC_MAP().get(category), 0, -1);
            if(CollUtil.isEmpty(baseFavourites)){
                // On a cache miss the Mongo result is returned directly as raw objects. The cache
                // itself is filled with the same items converted to Favourite.
                baseFavourites = mongoUserRepositoryDecorator.find("favourite",
                        new Query(Criteria.where("type").is(type).and("category").is(category)), Object.class);
                // An empty Mongo result caches nothing, so every call for an empty category goes
                // back to Mongo.
                if(!CollectionUtils.isEmpty(baseFavourites)){
                    for (Object o : baseFavourites) {
                        redisService.lPush(FavouriteConstant.getREDIS_PUBLIC_MAP().get(category),
                                JSONObject.parseObject(JSONObject.toJSONString(o), Favourite.class), 120l);
                    }
                }
            }
        }else {
            baseFavourites = redisService.lRange(FavouriteConstant.getREDIS_PRIVATE_MAP().get(category) + UserHelper.getCurrentUser().getId(), 0, -1);
            if(CollUtil.isEmpty(baseFavourites)){
                baseFavourites = mongoUserRepositoryDecorator.find("favourite",
                        new Query(Criteria.where("type").is(type).and("category").is(category)
                                .and("userId").is(UserHelper.getCurrentUser().getId())), Object.class);
                if(!CollectionUtils.isEmpty(baseFavourites)){
                    for (Object o : baseFavourites) {
                        // The key prefix and the current user id are computed again for every
                        // pushed item. They must match the key read at the top of this branch for
                        // the cache to be hit next time.
                        redisService.lPush(FavouriteConstant.getREDIS_PRIVATE_MAP().get(category) + UserHelper.getCurrentUser().getId(),
                                JSONObject.parseObject(JSONObject.toJSONString(o), Favourite.class), 120l);
                    }
                }
            }
        }
        return baseFavourites;
    }

    /**
     * Reads straight from the DAO with no caching. "open", "mine" and any other type value each
     * pick a different DAO query. Each favourite is then reduced to its code, name, description,
     * language, application, type and attachment.
     */
    @Override
    public List<FavouriteListResDto.FavouriteResDto> queryFavouriteV2(String type, String category) {
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        Long userId = UserHelper.getCurrentUser().getId();
        List<Favourite> favourites;
        if("open".equals(type)){
            // 开放的模板
            favourites = favouriteMongoDao.selectByTypeAndCategory(type, category);
        }else if ("mine".equals(type)) {
            // 我的模板
            favourites = favouriteMongoDao.selectAllTypeByTenantIdAndUserIdAndCategory(tenantId, userId, category);
        }else {
            // 公开的模板 + 我的指定类型
            favourites = favouriteMongoDao.selectPublicByTenantIdAndCategory(tenantId, userId, category);
        }

        ArrayList<FavouriteListResDto.FavouriteResDto> res = new ArrayList<>();
        for (Favourite favourite : favourites) {
            res.add(new FavouriteListResDto.FavouriteResDto(favourite.getCode(), favourite.getName(),
                    favourite.getDescription(), favourite.getLang(), favourite.getApplication(), favourite.getType(), favourite.getAttachment()));
        }
        return res;
    }

    /**
     * Deletes only when the code belongs to the current user within the token's tenant. Any other
     * code, including one owned by someone else, is silently ignored.
     */
    @Override
    public void deleteFavourite(String code ,String iamUserToken) {
        Long id = UserHelper.getCurrentUser().getId();
        String tenantId = tenantService.getTenantByToken(iamUserToken);
        Favourite favourite = mongoUserRepositoryDecorator.findOne(new Query(Criteria.where("userId").is(id).and("code").is(code)
                        .and("tenantId").is(tenantId)), "favourite", Favourite.class);
        if(Objects.isNull(favourite)){
            return;
        }
        // Uses the same three-field filter as the lookup, so the removal cannot reach a document
        // that the check did not find.
        mongoUserRepositoryDecorator.remove(new Query(Criteria.where("userId").is(id).and("code").is(code)
                .and("tenantId").is(tenantId)), Favourite.class);
        // The record is built from the document loaded before removal, so the deleted content is
        // still captured.
        RecordCommitLocal.add(new OperationRecordWrapper(favourite.getApplication(), "favourite",
                JSON.parseObject(JSON.toJSONString(favourite)), "delete"));
    }

    /**
     * Builds a DTD favourite from live data. It validates the chosen tasks and data states,
     * collects their records plus the preset data under presetDataKey, stores the favourite, and
     * then snapshots those records under the new favourite's code.
     */
    @Override
    public void saveFavouriteDTD(String presetDataKey, DTDFavouriteReqDto dtdFavouriteReqDto) {
        // 验证传入的数据是否完整
        dtdService.completeDTDValidate(dtdFavouriteReqDto.getTaskCode(), dtdFavouriteReqDto.getDataStatueCode());
        dtdFavouriteReqDto.setTenantId(tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken()));
        HashMap<String, Object> param = new HashMap<>();
        param.put("codes", dtdFavouriteReqDto.getTaskCode());
        param.put("dataStateCodes", dtdFavouriteReqDto.getDataStatueCode());
        try {
            // 数据提取 包括跟task绑定的preset data指定key的数据 和 dataState下的数据
            List<List<CopyDataResDto>> result = copyDataService.searchNeedCopyData(presetDataKey, param);
            // The favourite is inserted before its snapshots are written. createSnapshot tags
            // records with favourite.getCode(), so createFavourite must already have assigned a
            // code.
            Favourite favourite = dtdFavouriteReqDto.createFavourite(result);
            favouriteMongoDao.insert(favourite);
            // The content is passed by reference. createSnapshot sets templateId and clears ids on
            // its records in place, so the operation record serialized next reflects those
            // changes.
            createSnapshot((DTDFavouriteDto) favourite.getContent(), favourite.getCode(), dtdFavouriteReqDto.getApplication());
            RecordCommitLocal.add(new OperationRecordWrapper(dtdFavouriteReqDto.getApplication(), "favourite",
                    JSON.parseObject(JSON.toJSONString(favourite)), "create"));
        } catch (Exception e) {
            log.error("searchNeedCopyData error" + e.getMessage(), e);
            throw new RuntimeException("searchNeedCopyData error", e);
        }
    }

    @Override
    public Favourite copy(FavouriteBasicInfoReqDto favouriteBasicInfoReqDto) {
        Favourite favourite = mongoUserRepositoryDecorator.findOne(new Query(Criteria.where("code").is(favouriteBasicInfoReqDto.getCode())), Favourite.class);
        if(favourite==null){
            throw new BusinessException("找不到该模板！");
        }
        String newCode = IdUtil.fastSimpleUUID();
        // Switching on a String throws NullPointerException when the category is null, so a stored
        // favourite is expected to have one.
        switch (favourite.getCategory()){
            case "DTD":
                Object content=favourite.getContent();
                // The round trip turns the stored content, whose shape is unknown, into a
                // DTDFavouriteDto. Clearing the UseBigDecimal mask makes fastjson parse decimals
                // as Double instead of BigDecimal.
                DTDFavouriteDto dtdFavouriteDto = JSON.parseObject(JSON.toJSONString(content), DTDFavouriteDto.class,JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.getMask(),new Feature[0]);
                // Snapshots are written under newCode, not the source code, so deleting either
                // template later leaves the other's snapshots alone.
                createSnapshot(dtdFavouriteDto,newCode,favourite.getApplication());
                break;
        }
        favourite.setCode(newCode);
        // Clearing the object id makes the insert below create a new document instead of replacing
        // the source one.
        favourite.setObjectId(null);
        favourite.setType(favouriteBasicInfoReqDto.getType());
        favourite.setName(favouriteBasicInfoReqDto.getName());
        favourite.setDescription(favouriteBasicInfoReqDto.getDescription());
        favourite.setLang(favouriteBasicInfoReqDto.getLang());
        favourite.setUserId(UserHelper.getCurrentUser().getId());
        favourite.setTenantId(tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken()));
        favouriteMongoDao.insert(favourite);
        RecordCommitLocal.add(new OperationRecordWrapper(favourite.getApplication(), "favourite",
                JSON.parseObject(JSON.toJSONString(favourite)), "create"));
        return favourite;
    }

    /**
     * Lists DTD favourites visible to the current user in the token's tenant, shaped by
     * FavouriteListResDto.create.
     */
    @Override
    public FavouriteListResDto getFavouriteDTDList() {
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        Long userId = UserHelper.getCurrentUser().getId();
        List<Favourite> favourites = favouriteMongoDao.selectPublicByTenantIdAndCategory(tenantId, "DTD", userId);
        return FavouriteListResDto.create(favourites);
    }

    /**
     * Returns only the canvas graph of a DTD favourite. The code must exist, because the loaded
     * favourite is dereferenced without a null check.
     */
    @Override
    public FavouriteListResDto.FavouriteResDto getFavouriteDTDGraphRelation(String favouriteCode) {
        Favourite favourite = favouriteMongoDao.selectByCode(favouriteCode);
        DTDFavouriteDto dtdFavouriteDto = JSONObject.parseObject(JSONObject.toJSONString(favourite.getContent()), DTDFavouriteDto.class, JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.getMask(), new Feature[0]);
        return new FavouriteListResDto.FavouriteResDto(dtdFavouriteDto.getCanvasGraph());
    }

    /**
     * Re-parses stored content as a DTDFavouriteDto, with decimals read as Double. The code must
     * exist, as in the method above.
     */
    @Override
    public DTDFavouriteDto findFavouriteDTDByCode(String favouriteCode) {
        Favourite favourite = favouriteMongoDao.selectByCode(favouriteCode);
        DTDFavouriteDto dtdFavouriteDto = JSONObject.parseObject(JSONObject.toJSONString(favourite.getContent()), DTDFavouriteDto.class, JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.getMask(), new Feature[0]);
        return dtdFavouriteDto;
    }

    /**
     * Writes snapshots of every record in the DTO and one dataGroup_snapshot document tied to
     * templateId.
     */
    @Override
    public void createSnapshot(DTDFavouriteDto dtdFavouriteDto,String templateId,String application){
        // The primary-key set is shared by both passes. A record that appears in both taskAllData
        // and data is snapshotted once, in the taskAllData pass, and dropped from data.
        Set<Object> pkSet = new HashSet<>();
        List<Map<String, Collection<Object>>> taskAllData = dtdFavouriteDto.getTaskAllData();
        List<Map<String, Collection<Object>>> data = dtdFavouriteDto.getData();
        createSnapshot(templateId, taskAllData, pkSet);
        createSnapshot(templateId, data, pkSet);
        // Starts from the application's first stored data group, or from a new one whose code and
        // name are the application. That object is inserted into the snapshot collection; the live
        // data group is never saved back here.
        DataGroup dataGroup=mongoUserRepositoryDecorator.findOne(new Query(Criteria.where("application").is(application)), DataGroup.class);
        if(dataGroup==null){
            dataGroup=new DataGroup();
            dataGroup.setApplication(application);
            dataGroup.setCode(application);
            dataGroup.setName(application);
        }
        dataGroup.setTemplateId(templateId);
        dataGroup.setRelationshipData(null);
        // Clearing the object id makes the insert add a new snapshot document rather than collide
        // with the data group's own id.
        dataGroup.setObjectId(null);
        Map<String, Object> relationshipData=new HashMap<>();
        dataGroup.setRelationshipData(relationshipData);
        relationshipData.put("autoLayout",true);
        // The relationship cells come from the canvas graph's "cellList". With no graph or no such
        // key, an empty list is stored, so the snapshot always has a cells entry.
        if(dtdFavouriteDto.getCanvasGraph()!=null&&dtdFavouriteDto.getCanvasGraph().containsKey("cellList")){
            relationshipData.put("cells",dtdFavouriteDto.getCanvasGraph().get("cellList"));
        }else{
            relationshipData.put("cells", Collections.EMPTY_LIST);
        }
        mongoUserRepositoryDecorator.insert("dataGroup_snapshot",dataGroup);
    }

    /**
     * Returns the canvas graph for DTD favourites and the raw content for every other category. A
     * missing code fails the assertion with an IllegalArgumentException.
     */
    @Override
    public FavouriteListResDto.FavouriteResDto queryFavouriteDetail(String code) {
        Favourite favourite = favouriteMongoDao.selectByCode(code);
        Assert.notNull(favourite, code +" not exists");
        FavouriteListResDto.FavouriteResDto favouriteResDto = new FavouriteListResDto.FavouriteResDto();
        if("DTD".equals(favourite.getCategory())){
            DTDFavouriteDto dtdFavouriteDto = JSONObject.parseObject(JSONObject.toJSONString(favourite.getContent()), DTDFavouriteDto.class, JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.getMask(), new Feature[0]);
            favouriteResDto.setContent(dtdFavouriteDto.getCanvasGraph());
        }else{
            favouriteResDto.setContent(favourite.getContent());
        }
        return favouriteResDto;
    }

    /**
     * Deletes a favourite owned by the current user. For DTD it first removes all snapshot records
     * and the dataGroup_snapshot tagged with this code. The tenant is not part of the filter.
     */
    @Override
    public void delete(String code) {
        Long userId = UserHelper.getCurrentUser().getId();
        Favourite favourite = favouriteMongoDao.selectByCode(code);
        Assert.notNull(favourite, code +" not exist");
        // The owner check runs before any snapshot removal, so a refused delete leaves everything
        // in place.
        Assert.isTrue(userId.equals(favourite.getUserId()),"非本人添加模板无权删除！");
        switch (favourite.getCategory()){
            case "DTD":
                Object content=favourite.getContent();
                DTDFavouriteDto dtdFavouriteDto = JSON.parseObject(JSON.toJSONString(content), DTDFavouriteDto.class,JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.getMask(),new Feature[0]);
                deleteSnapshot(code, dtdFavouriteDto);
                break;
            default:
                break;
        }
        // The filter again includes userId, as a second guard matching the assertion above.
        mongoUserRepositoryDecorator.remove(new Query(Criteria.where("userId").is(userId).and("code").is(code)), Favourite.class);
    }

    /**
     * Replaces a favourite's content. For DTD, the given content becomes the new canvas graph, and
     * every task and data state of the application that the graph no longer references is deleted.
     */
    @Override
    public void saveFavouriteContent(String favouriteCode, Object content) {
        Favourite favourite = favouriteMongoDao.selectByCode(favouriteCode);
        Assert.notNull(favourite, favouriteCode+" not exists");
        Assert.isTrue(UserHelper.getCurrentUser().getId().equals(favourite.getUserId()),"非本人添加模板无权修改！");
        if("DTD".equals(favourite.getCategory())){
            DTDFavouriteDto dtdFavouriteDto = JSONObject.parseObject(JSONObject.toJSONString(favourite.getContent()), DTDFavouriteDto.class,
                    JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.getMask(), new Feature[0]);
            // Only the canvas graph is replaced; the DTO's stored taskAllData and data lists are
            // kept from the existing content.
            dtdFavouriteDto.setCanvasGraph((JSONObject) JSONObject.parseObject(JSONObject.toJSONString(content), JSONObject.class, JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.getMask(), new Feature[0]));
            favourite.setContent(dtdFavouriteDto);
            // The template id is held on the thread while tasks and data states are pruned, so the
            // delete calls can see which template they act for. The finally block clears it even
            // when validation or a delete throws.
            CurThreadInfoUtils.setTemplateId(favouriteCode);
            try {
            // The task and data-state codes are derived from the graph's nodes, not sent by the
            // caller. For example, a graph with task nodes A and B causes every other task in the
            // application to be deleted.
            DTDFavouriteReqDto dtdFavouriteReqDto = dtdFavouriteDto.parseGraphNode();
            dtdService.completeDTDValidate(dtdFavouriteReqDto.getTaskCode(), dtdFavouriteReqDto.getDataStatueCode());
            List<Task> taskList = taskMongoDao.selectByApplication(favourite.getApplication());
            List<DataState> dataStateList = dataStateMongoDao.selectByApplication(favourite.getApplication());
            for (Task task : taskList) {
                // Deletion is by exclusion: any task of the application whose code is missing from
                // the graph is deleted, with true passed as the second argument.
                if(!dtdFavouriteReqDto.getTaskCode().contains(task.getCode())){
                    taskService.deleteTaskByCode(task.getCode(),true);
                }
            }
            for (DataState dataState : dataStateList) {
                if(!dtdFavouriteReqDto.getDataStatueCode().contains(dataState.getCode())){
                    dataService.deleteDataStateByCode(dataState.getCode(),true);
                }
            }
            } finally {
                CurThreadInfoUtils.removeTemplateId();
            }
            // 保存关系数据
            favouriteMongoDao.saveDataGroupSnapshot(favourite.getCode(), dtdFavouriteDto.getCanvasGraph());
        }else{
            favourite.setContent(content);
        }
        favouriteMongoDao.save(favourite);
        RecordCommitLocal.add(new OperationRecordWrapper(favourite.getApplication(), "favourite",
                JSON.parseObject(JSON.toJSONString(favourite)), "update"));
    }

    /**
     * Creates a favourite with no content data, tenant-scoped from the token. A DTD favourite gets
     * an empty DTDFavouriteDto and a matching empty data group snapshot.
     */
    @Override
    public FavouriteListResDto.FavouriteResDto addEmptyFavourite(FavouriteBasicInfoReqDto favouriteBasicInfoReqDto) {
        // The tenant is set on the request before createFavourite, so that it is available when
        // the favourite is built.
        favouriteBasicInfoReqDto.setTenantId(tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken()));
        Favourite favourite = favouriteBasicInfoReqDto.createFavourite();
        if("DTD".equals(favourite.getCategory())){
            DTDFavouriteDto dtdFavouriteDto = new DTDFavouriteDto();
            favourite.setContent(dtdFavouriteDto);
            DataGroupSnapshot newDataGroup = new DataGroupSnapshot();
            newDataGroup.setCode(favourite.getApplication());
            newDataGroup.setApplication(favourite.getApplication());
            newDataGroup.setName(favourite.getName());
            newDataGroup.setLang(favourite.getLang());
            // The snapshot is linked by the favourite's code, which createFavourite must have
            // assigned. It is inserted before the favourite itself.
            newDataGroup.setTemplateId(favourite.getCode());
            favouriteMongoDao.insertDataGroupSnapshot(newDataGroup);
        }
        favouriteMongoDao.insert(favourite);
        RecordCommitLocal.add(new OperationRecordWrapper(favourite.getApplication(), "favourite",
                JSON.parseObject(JSON.toJSONString(favourite)), "create"));
        return new FavouriteListResDto.FavouriteResDto(favourite.getCode(),favourite.getName(),favourite.getDescription(),favourite.getLang(),favourite.getApplication());
    }

    /**
     * Overwrites the name, language, description and type with the request values, including
     * nulls. Content and ownership are left unchanged. Only the owner may edit.
     */
    @Override
    public FavouriteListResDto.FavouriteResDto editFavouriteBasicInfo(FavouriteBasicInfoReqDto favouriteBasicInfoReqDto) {
        Favourite favourite=favouriteMongoDao.selectByCode(favouriteBasicInfoReqDto.getCode());
        Assert.notNull(favourite, favouriteBasicInfoReqDto.getCode() +" not exists");
        Assert.isTrue(UserHelper.getCurrentUser().getId().equals(favourite.getUserId()),"非本人添加模板无权修改！");
        favourite.setName(favouriteBasicInfoReqDto.getName());
        favourite.setLang(favouriteBasicInfoReqDto.getLang());
        favourite.setDescription(favouriteBasicInfoReqDto.getDescription());
        favourite.setType(favouriteBasicInfoReqDto.getType());
        favouriteMongoDao.save(favourite);
        RecordCommitLocal.add(new OperationRecordWrapper(favourite.getApplication(), "favourite",
                JSON.parseObject(JSON.toJSONString(favourite)), "update"));
        return new FavouriteListResDto.FavouriteResDto(favourite.getCode(),favourite.getName(),favourite.getDescription(),favourite.getLang(),favourite.getApplication());
    }


    /**
     * Copies one list of class-name-to-records maps into snapshot collections. Each map key is a
     * fully qualified class name with dots written as underscores. Each record is deduplicated by
     * collection and primary key, tagged with templateId, stripped of its id, and bulk-inserted
     * into the "<class>Snapshot" type.
     */
    private void createSnapshot(String templateId, List<Map<String, Collection<Object>>> taskAllData, Set<Object> pkSet) {
        for (Map<String, Collection<Object>> item : taskAllData) {
            item.forEach((className, values) -> {
                // 把className的下划线换成点
                className = className.replaceAll("_", ".");
                // The class is obtained by instantiating it, so both the class and its snapshot
                // class need a no-argument constructor.
                Class<?> clazz = ReflectUtil.newInstance(className).getClass();
                Document document = clazz.getAnnotation(Document.class);
                // An empty @Document value falls back to the collection attribute. The resulting
                // name is what the MySQL table maps to a primary-key field name.
                String collection = StrUtil.isBlank(document.value()) ? document.collection() : document.value();
                CollectionPKPO collectionPKPO = collectionPKMapper.selectOne(new QueryWrapper<CollectionPKPO>().eq("collection", collection));
                String primaryKey = collectionPKPO.getPrimaryKey();

                // upperFirst("snapshot") is "Snapshot", so "com.x.Task" maps to
                // "com.x.TaskSnapshot".
                String snapshotClassName = className + StrUtil.upperFirst("snapshot");
                Class<?> snapshotClazz = ReflectUtil.newInstance(snapshotClassName).getClass();

                Field[] fields = ReflectUtil.getFields(snapshotClazz);
                // The first @Id field found on the snapshot class. It is used to clear ids on
                // typed records so Mongo assigns fresh ones.
                Field idField = null;
                for (Field field : fields) {
                    Id annotation = field.getAnnotation(Id.class);
                    if (annotation != null) {
                        idField = field;
                        break;
                    }
                }

                // A copy of the collection, so duplicates can be removed through the iterator. The
                // elements are still shared, so the changes below also show in the caller's DTO.
                ArrayList<Object> valueList = new ArrayList<>(values);
                for (Iterator<Object> iterator = valueList.iterator(); iterator.hasNext(); ) {
                    Object value = iterator.next();
                    Object pkValue;
                    // Records are either parsed JSON objects or typed entities, so the primary key
                    // is read by map key or by reflective field access.
                    if (value instanceof JSONObject) {
                        pkValue = ((JSONObject) value).get(primaryKey);
                    } else {
                        pkValue = ReflectUtil.getFieldValue(value, primaryKey);
                    }
                    // The dedup key joins the collection and the key value. For example, two
                    // records with key T1 in collection "task" both give "task_T1", and the second
                    // is dropped.
                    if (pkSet.contains(collection + "_" + pkValue)) {
                        iterator.remove();
                        continue;
                    }
                    pkSet.add(collection + "_" + pkValue);

                    if (value instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) value;
                        jsonObject.put("templateId", templateId);
                        // Raw JSON records clear "_id" directly, since they have no annotated
                        // field to look up.
                        jsonObject.put("_id", null);
                    } else {
                        // A typed record must have a field named templateId, or the reflective
                        // write fails.
                        ReflectUtil.setFieldValue(value, "templateId", templateId);
                        if (idField != null) {
                            ReflectUtil.setFieldValue(value, idField, null);
                        }
                    }
                }

                mongoUserRepositoryDecorator.insert(valueList, snapshotClazz);
            });
        }
    }

    /**
     * Removes every snapshot record, in the taskAllData and then the data classes, plus the
     * dataGroup_snapshot, all matched by templateId.
     */
    private void deleteSnapshot(String templateId, DTDFavouriteDto dtdFavouriteDto) {
        List<Map<String, Collection<Object>>> data = dtdFavouriteDto.getData();
        List<Map<String, Collection<Object>>> taskAllData = dtdFavouriteDto.getTaskAllData();
        deleteSnapshot(templateId, taskAllData);
        deleteSnapshot(templateId, data);
        mongoUserRepositoryDecorator.remove(new Query(Criteria.where("templateId").is(templateId)), "dataGroup_snapshot");
    }

    /**
     * Removal is per class rather than per record. It deletes every document with this templateId
     * in each referenced snapshot collection, so a class listed twice is simply cleared twice.
     */
    private void deleteSnapshot(String templateId, List<Map<String, Collection<Object>>> taskAllData) {
        for (Map<String, Collection<Object>> item : taskAllData) {
            Set<String> keys = item.keySet();
            for (String className : keys) {
                // 把className的下划线换成点
                className = className.replaceAll("_", ".");
                // The class name is mapped to its snapshot class the same way createSnapshot does
                // it, so removal reaches exactly the collections that were written.
                String snapshotClassName = className + StrUtil.upperFirst("snapshot");
                mongoUserRepositoryDecorator.remove(new Query(Criteria.where("templateId").is(templateId)), ReflectUtil.newInstance(snapshotClassName).getClass());
            }
        }
    }
}
