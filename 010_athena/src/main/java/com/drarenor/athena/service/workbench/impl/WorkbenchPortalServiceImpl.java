/*
 * Manages workbench portals stored in MongoDB: paged listing, detail assembly, create, update,
 * batch delete, copy, publish, and switching the draft flag, plus listing the works of related
 * applications. A portal document is linked to content rows, related-app rows and a thumbnail. PC
 * portals also have a menu whose items are stored as flat rows; reads rebuild them into a tree and
 * writes flatten the tree again. Saves and inserts go through mongoMultiRepositoryDecorator, while
 * reads and deletes go through the per-collection DAOs. After save and update, the portal's linked
 * documents are sent to the asset center. Draft changes and deletes first ask
 * workbenchPublishService which portals are already in production, and those portals are refused.
 */
package com.drarenor.athena.service.workbench.impl;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.app.resource.DWResourceBundleUtils;
import com.drarenor.athena.base.WorkbenchException;
import com.drarenor.athena.common.PageInfo;
import com.drarenor.athena.common.ResponseBody;
import com.drarenor.athena.config.DMCConfig;
import com.drarenor.athena.constant.workbench.WorkBenchConstant;
import com.drarenor.athena.dao.mongodao.workbench.AppCustomSettingMongoDao;
import com.drarenor.athena.dao.mongodao.workbench.ComponentMongoDao;
import com.drarenor.athena.dao.mongodao.workbench.MenuItemMongoDao;
import com.drarenor.athena.dao.mongodao.workbench.MenuMongoDao;
import com.drarenor.athena.dao.mongodao.workbench.PortalContentMongoDao;
import com.drarenor.athena.dao.mongodao.workbench.PortalMongoDao;
import com.drarenor.athena.dao.mongodao.workbench.RelatedAppMongoDao;
import com.drarenor.athena.dao.mongodao.workbench.ThumbnailMongoDao;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.activity.ActivityDto;
import com.drarenor.athena.dto.asset.AssetInfoDto;
import com.drarenor.athena.dto.workbench.portal.MenuDTO;
import com.drarenor.athena.dto.workbench.portal.MenuItemDTO;
import com.drarenor.athena.dto.workbench.portal.PageQueryPortalDTO;
import com.drarenor.athena.dto.workbench.portal.PortalContentDTO;
import com.drarenor.athena.dto.workbench.portal.PortalDTO;
import com.drarenor.athena.dto.workbench.portal.PortalIdsDTO;
import com.drarenor.athena.dto.workbench.portal.ValidMenuNameDTO;
import com.drarenor.athena.dto.workbench.response.RelatedAppWorkRespDto;
import com.drarenor.athena.enums.VersionStatusEnum;
import com.drarenor.athena.enums.workbench.ClientTypeEnum;
import com.drarenor.athena.enums.workbench.EleTypeEnum;
import com.drarenor.athena.enums.workbench.MenuItemLevelEnum;
import com.drarenor.athena.enums.workbench.MenuItemTypeEnum;
import com.drarenor.athena.enums.workbench.MobileComponentCategoryEnum;
import com.drarenor.athena.enums.workbench.MobileIconTypeEnum;
import com.drarenor.athena.enums.workbench.SystemMenuFlagEnum;
import com.drarenor.athena.enums.workbench.WebLinkTypeEnum;
import com.drarenor.athena.http.DeployServiceApiHelper;
import com.drarenor.athena.mappers.workbench.MenuItemMapper;
import com.drarenor.athena.mappers.workbench.MenuMapper;
import com.drarenor.athena.mappers.workbench.PortalContentMapper;
import com.drarenor.athena.mappers.workbench.PortalMapper;
import com.drarenor.athena.mappers.workbench.RelatedAppMapper;
import com.drarenor.athena.mappers.workbench.ThumbnailMapper;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.domain.task.Project;
import com.drarenor.athena.mongodb.domain.workBench.PortalContentCarouselImage;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchAppCustomSetting;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchComponent;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchMenu;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchMenuItem;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchPortal;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchPortalContent;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchRelatedApp;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchThumbnail;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.service.activity.ActivityConfigsService;
import com.drarenor.athena.service.application.ApplicationService;
import com.drarenor.athena.service.asset.AssetCenter;
import com.drarenor.athena.service.task.ProjectService;
import com.drarenor.athena.service.tenant.TenantService;
import com.drarenor.athena.service.workbench.WorkbenchPortalService;
import com.drarenor.athena.service.workbench.WorkbenchPublishService;
import com.drarenor.athena.service.workbench.util.WorkbenchConverter;
import com.drarenor.athena.utils.CurThreadInfoUtils;
import com.drarenor.athena.utils.DateTimeUtil;
import com.drarenor.athena.utils.LanguageUtil;
import com.drarenor.athena.utils.SnowFlake;
import com.drarenor.athena.utils.WorkbenchUtils;
import com.drarenor.athena.utils.user.UserHelper;
import com.drarenor.athena.vo.workbench.CommonVO;
import com.drarenor.athena.vo.workbench.PageQueryPortalVO;
import com.drarenor.athena.vo.workbench.PageQueryVO;
import com.drarenor.athena.vo.workbench.WorkBenchRelatedAppVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Spring service bean behind WorkbenchPortalService. It holds no mutable state of its own; every
 * method works through the injected DAOs, mappers and helper services, and reads the current token
 * or tenant from the request context.
 */
@Slf4j
@Service
public class WorkbenchPortalServiceImpl implements WorkbenchPortalService {

    /**
     * Used for every save and insert in this class, and for the tenant-scoped find and update in
     * published. Deletes go through the DAOs instead.
     */
    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;

    @Autowired
    private TenantService tenantService;

    /**
     * Supplies the file-service base URL that is prepended to portal images, custom icons and
     * content images to build preview links.
     */
    @Autowired
    private DMCConfig dmcConfig;

    @Autowired
    private ApplicationService applicationService;

    @Autowired
    private PortalMapper portalMapper;

    @Autowired
    private RelatedAppMongoDao relatedAppMongoDao;

    @Autowired
    private RelatedAppMapper relatedAppMapper;

    @Autowired
    private PortalMongoDao portalMongoDao;

    @Autowired
    private PortalContentMongoDao portalContentMongoDao;

    @Autowired
    private PortalContentMapper portalContentMapper;

    @Autowired
    private MenuMongoDao menuMongoDao;

    @Autowired
    private MenuMapper menuMapper;

    @Autowired
    private MenuItemMongoDao menuItemMongoDao;

    @Autowired
    private MenuItemMapper menuItemMapper;

    @Autowired
    private ThumbnailMongoDao thumbnailMongoDao;

    @Autowired
    private ThumbnailMapper thumbnailMapper;

    @Autowired
    private WorkbenchUtils workbenchUtils;

    /**
     * Asked which portal ids are published to production. The answer is a map keyed by portal id,
     * and this class tests key presence or a non-null value, never the Boolean itself.
     */
    @Autowired
    WorkbenchPublishService workbenchPublishService;

    @Autowired
    private DeployServiceApiHelper deployServiceApiHelper;

    @Autowired
    private AssetCenter assetCenter;

    @Autowired
    private AppCustomSettingMongoDao appCustomSettingMongoDao;
    @Autowired
    private ComponentMongoDao componentMongoDao;

    /**
     * Read as text and parsed with Boolean.parseBoolean. It defaults to true, and any value other
     * than a case-insensitive true makes syncSaveAssets and syncDelAssets return at once.
     */
    @Value("${syncAssertFlag:true}")
    private String syncAssertFlag;


    @Autowired
    private ProjectService projectService;

    /**
     * Source of the report and data-entry activities merged into queryRelatedAppWork.
     */
    @Autowired
    private ActivityConfigsService activityConfigService;

    /**
     * pc/移动端门户分页查询
     *
     * @param pageQueryPortalDTO 分页查询条件
     * @return 分页数据, PageQueryPortalVO
     */
    @Override
    public ResponseBody pageQuery(PageQueryPortalDTO pageQueryPortalDTO) {
        // 查询Portal信息
        PageQueryVO<List<WorkBenchPortal>> pageQueryVO = portalMongoDao.pageQuery(pageQueryPortalDTO);

        // 计数器为0
        if (pageQueryVO.getTotalResults() == 0L) {
            // 创建PageInfo
            PageInfo pageInfo = new PageInfo(pageQueryPortalDTO.getPageNum(), pageQueryPortalDTO.getPageSize(), 0L);

            // 返回空分页
            return new ResponseBody(Lists.newArrayList(), pageInfo);
        }

        // 总数大于0
        // Portal信息
        PageInfo pageInfo = new PageInfo(pageQueryPortalDTO.getPageNum(), pageQueryPortalDTO.getPageSize(), pageQueryVO.getTotalResults());
        // The related-app lookup and the production check below both cover only the portals on
        // this page, not the whole result set.
        List<WorkBenchPortal> workBenchPortals = pageQueryVO.getResults();

        // 提取门户id列表,并查询关联应用
        List<String> portalIdList = workBenchPortals.stream().map(WorkBenchPortal::getId).collect(Collectors.toList());
        // A single query fetches related apps for all page ids, and they are grouped in memory
        // afterwards instead of one query per portal.
        List<WorkBenchRelatedApp> workBenchRelatedApps = relatedAppMongoDao.queryRelatedAppsByEleIdAndEleType(portalIdList, EleTypeEnum.PORTAL.getVal());

        // 未查询到数据
        if (CollectionUtils.isEmpty(workBenchRelatedApps)) {
            // With no related apps at all, the raw WorkBenchPortal entities are returned. That
            // path skips the VO mapping, so it sets neither portalImgUrl nor publishProdFlag.
            return new ResponseBody(workBenchPortals, pageInfo);
        }

        // 存在关联应用,将portalId作为key，分组合并list
        Map<String, List<WorkBenchRelatedApp>> portalIdMap = workBenchRelatedApps.stream().collect(Collectors.groupingBy(WorkBenchRelatedApp::getEleId));

        // 开始处理数据
        List<PageQueryPortalVO> pageQueryPortalVOList = workBenchPortals.stream()
                .map(e -> {
                    // The results keep the page order because the stream runs over
                    // workBenchPortals, not over the grouped map.
                    PageQueryPortalVO pageQueryPortalVO = portalMapper.toPageQueryPortalVO(e);
                    // A portal with no related-app rows looks up null here, and that null is
                    // passed to the mapper unchanged.
                    List<WorkBenchRelatedAppVO> workBenchRelatedAppVOList = relatedAppMapper.toWorkBenchRelatedAppVOList(portalIdMap.get(e.getId()));
                    pageQueryPortalVO.setRelatedApp(workBenchRelatedAppVOList);
                    return pageQueryPortalVO;
                })
                .collect(Collectors.toList());

        // 组织数据，给门户图片赋予imageUrl属性
        pageQueryPortalVOList.forEach(e -> {
            // A portal without an image id is left without a URL.
            if (null != e.getPortalImgId()) {
                // The preview link is the file-service base URL, a fixed preview path and the
                // image id. The same pattern is used for the mobile icons and images in
                // getPortalDetail.
                String portalImgUrl = (dmcConfig.getUrl() + "/api/dmc/v2/file" + "/Athena" + "/preview" + "/" + e.getPortalImgId());
                e.setPortalImgUrl(portalImgUrl);
            }
        });

        //校验请求集合中的门户是否发布到生产环境
        Map<String,Boolean> isPortalsPublishedProdMap = workbenchPublishService.isPortalsPublishedProd(portalIdList, pageQueryPortalDTO.getApplication(), null, UserHelper.getCurrentIamToken(), tenantService.getTenantByToken(UserHelper.getCurrentIamToken()));
        //查询到已发布到生产的门户，设置publishProdFlag为true
        if (null != isPortalsPublishedProdMap && !isPortalsPublishedProdMap.isEmpty()){
            // The flag depends only on whether the map holds a non-null value for the id. An entry
            // of {"p1": false} therefore still marks p1 as published.
            pageQueryPortalVOList.forEach(e->{
                if (null != isPortalsPublishedProdMap.get(e.getId())){
                    e.setPublishProdFlag(true);
                }
            });
        }

        // 返回数据
        return new ResponseBody(pageQueryPortalVOList, pageInfo);
    }

    /**
     * 确认草稿
     *
     * @param ids id列表
     * @return 空列表
     */
    @Override
    public List<String> confirmDraft(List<String> ids) {
        // 查询参数为空
        if (CollectionUtils.isEmpty(ids)) {
            // Null and empty lists are rejected before any database call.
            throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("查询参数为空"));
        }

        // 修改草稿状态
        portalMongoDao.updateDraftFlagByIds(ids, Boolean.FALSE);
        // On success the result is always an empty list; failures are thrown.
        return Lists.newArrayList();
    }

    /**
     * 变为草稿
     *
     * @param portalIdsDTO id集合，应用
     * @return Portal信息列表
     */
    @Override
    public List<CommonVO> asDraft(PortalIdsDTO portalIdsDTO) {

        //根据应用信息校验门户集合拆分为可操作集合和不可校操作集合
        Map<String,Boolean> isPortalsPublishedProdMap = workbenchPublishService.isPortalsPublishedProd(portalIdsDTO.getIds(), portalIdsDTO.getApplication(), null, UserHelper.getCurrentIamToken(), tenantService.getTenantByToken(UserHelper.getCurrentIamToken()));
        // A portal counts as published when its id is a key of the map, whatever the value. For
        // example, ids [a, b, c] and map keys {b} give [b] here and [a, c] on the next line.
        List<String> unModifyIds = portalIdsDTO.getIds().stream().filter(isPortalsPublishedProdMap::containsKey).collect(Collectors.toList());
        // A linear contains check on the list, so the cost grows with ids times published ids.
        // Acceptable for the small batches sent from the page.
        List<String> modifyIds = portalIdsDTO.getIds().stream().filter(e -> !unModifyIds.contains(e)).collect(Collectors.toList());


        // 存在可修改的门户
        if (CollectionUtils.isNotEmpty(modifyIds)) {
            // 修改草稿状态
            portalMongoDao.updateDraftFlagByIds(modifyIds, Boolean.TRUE);
        }

        List<CommonVO> failUpdateIds =  Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(unModifyIds)) { //拼装失败接口数据，进行返回
            // 已发布至生产环境的门户无法变为草稿状态
            List<WorkBenchPortal> workBenchPortals = portalMongoDao.queryPortalByIds(unModifyIds);
            // The refused portals are reloaded so the error can carry their ids and names, not
            // only raw ids.
            failUpdateIds = portalMapper.toCommonVOList(workBenchPortals);
            // The exception payload lists the portals that stayed unchanged. The others were
            // already set to draft above.
            throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("已发布至生产环境的门户无法变为草稿状态!"),failUpdateIds);
        }
        // Reached only when no id was refused, so the list is always empty here.
        return failUpdateIds;
    }


    /**
     * pc端和移动端公用
     * 获取门户详情
     *
     * @param id 门户id
     * @return 门户信息，PortalDto
     */
    @Override
    public PortalDTO getPortalDetail(String id) {
        // 查询门户信息
        WorkBenchPortal workBenchPortal = portalMongoDao.queryPortalById(id);

        // 没有查询到数据
        if (null == workBenchPortal) {
            // A missing id is reported as an error instead of returning null, so callers can rely
            // on a non-null DTO.
            throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("没有查询到符合条件的门户"));
        }

        // 组织Portal信息
        PortalDTO portalDTO = portalMapper.toPortalDTO(workBenchPortal);

        // 查询门户内容
        List<WorkBenchPortalContent> portalContents = portalContentMongoDao.queryPortalContentByPortalId(Collections.singletonList(id));
        //根据不同的客户端(移动端或者是pc端)将contentList组装出来
        if (CollectionUtils.isNotEmpty(portalContents)) {
            //将轮播和九宫格及快捷入口的图片赋予imageUrl和iconUrl属性
            if(!ObjectUtil.equals(portalDTO.getClientType(),ClientTypeEnum.PC.getVal())){
                // Mobile branch: for each content, contentConfig is rewritten in place according
                // to its content type. Contents with an empty config are skipped.
                for (WorkBenchPortalContent workBenchPortalContent : portalContents) {
                    Map<String, Object> contentConfig = workBenchPortalContent.getContentConfig();
                    if (MapUtils.isEmpty(contentConfig)){
                        continue;
                    }
                    //九宫格图标处理
                    if (MobileComponentCategoryEnum.PRE_KING_KONG_DISTRICT.getCategory().equals(workBenchPortalContent.getContentType())){
                        // ballList is serialized and parsed again so it can be handled as a
                        // fastjson JSONArray of JSONObjects whatever type was stored. The new
                        // array is put back under ballList afterwards.
                        String jsonString = JSONArray.toJSONString(contentConfig.get("ballList"));
                        JSONArray jsonArray = JSONArray.parseArray(jsonString);
                        jsonArray.forEach(x->{
                            JSONObject ball = ((JSONObject) x);
                            Integer iconType1 = ball.getInteger("iconType");
                            String contentIcon = ball.getString("contentIcon");
                            // A ball gets an iconUrl only when it has both an icon type and an
                            // icon value. A custom icon points to the file-service preview, a
                            // library icon gets the icon-library prefix, and any other type gets
                            // no iconUrl.
                            if (ObjectUtils.isNotEmpty(iconType1) && StringUtils.isNotEmpty(contentIcon)){
                                if (iconType1.equals(MobileIconTypeEnum.ICON_CUSTOM.getFlag())){
                                    ball.put("iconUrl", dmcConfig.getUrl() + "/api/dmc/v2/file" + "/Athena" + "/preview" + "/" + contentIcon);
                                }else if (iconType1.equals(MobileIconTypeEnum.ICON_LIB.getFlag())){
                                    ball.put("iconUrl", "https://icon-lib-test.example" + contentIcon);
                                }
                            }
                        });
                        // Replacing the entry is required, because the edits above went into the
                        // parsed copy, not into the stored object.
                        contentConfig.put("ballList",jsonArray);
                    }

                    //标题赋值链接
                    if (MobileComponentCategoryEnum.PRE_CONTENT_TITLE.getCategory().equals(workBenchPortalContent.getContentType())){
                        // MapUtils reads these keys whether the stored number or text has its
                        // expected type.
                        String icon = MapUtils.getString(contentConfig, "icon");
                        Integer iconType = MapUtils.getInteger(contentConfig, "iconType");
                        if (ObjectUtils.isNotEmpty(iconType) && StringUtils.isNotBlank(icon)){
                            if (iconType.equals(MobileIconTypeEnum.ICON_CUSTOM.getFlag())){
                                icon = dmcConfig.getUrl() + "/api/dmc/v2/file" + "/Athena" + "/preview" + "/" + icon;
                            }else if (iconType.equals(MobileIconTypeEnum.ICON_LIB.getFlag())){
                                icon = "https://icon-lib-test.example" + icon;
                            }
                            // iconUrl is set whenever the type is present and the icon is not
                            // blank. If the type matches neither flag, the raw icon value is
                            // stored as is; for example, type 9 with icon "a.png" gives iconUrl
                            // "a.png".
                            contentConfig.put("iconUrl",icon);
                        }
                    }

                    //图片赋值链接
                    if (MobileComponentCategoryEnum.PRE_CONTENT_IMAGE.getCategory().equals(workBenchPortalContent.getContentType())){
                        String imageId = MapUtils.getString(contentConfig, "imageId");
                        if (StringUtils.isNotBlank(imageId)){
                            // Unlike the other types, the imageId key itself is overwritten with
                            // the full preview URL instead of adding a separate URL key.
                            contentConfig.put("imageId",dmcConfig.getUrl() + "/api/dmc/v2/file" + "/Athena" + "/preview" + "/" + imageId);
                        }
                    }

                    //业务入口赋值链接
                    if (MobileComponentCategoryEnum.PRE_BUSINESS_ENTRY.getCategory().equals(workBenchPortalContent.getContentType())){
                        // Cast directly with no re-parse, so this content type requires imageList
                        // to already be a fastjson JSONArray holding JSONObjects.
                        JSONArray jsonArray = (JSONArray)contentConfig.get("imageList");
                        jsonArray.forEach(x->{
                            JSONObject image = ((JSONObject) x);
                            String imageId = image.getString("imageId");
                            // A blank image id becomes an empty string instead of a URL built from
                            // an empty id.
                            image.put("imageId",StringUtils.isBlank(imageId)?"":(dmcConfig.getUrl() + "/api/dmc/v2/file" + "/Athena" + "/preview" + "/" + imageId));
                        });
                    }
                }
            } else { //取轮播内的ImageUrl属性
                // PC branch: only carousel images are handled. imageUrl copies contentIcon, which
                // gets the icon-library prefix only for library-type images with a non-empty
                // value.
                portalContents.forEach(e -> {
                    if (null == e.getCarouselInfo() || CollectionUtils.isEmpty(e.getCarouselInfo().getImageList())) {
                        return;
                    }
                    e.getCarouselInfo().getImageList().forEach(image -> {
                        String iconUrl = image.getContentIcon();
                        if(null != image.getImgType() && image.getImgType().equals(MobileIconTypeEnum.ICON_LIB.getFlag()) && StringUtils.isNotEmpty(iconUrl)){
                            iconUrl = "https://icon-lib.example" + iconUrl;
                        }
                        image.setImageUrl(iconUrl);
                    });
                });
            }
            // Mapping happens after the in-place edits, so the returned DTOs carry the rewritten
            // URLs.
            List<PortalContentDTO> portalContentDTOs = portalContentMapper.toPortalContentDTOs(portalContents);
            // 填充到DTO中
            portalDTO.setContentList(portalContentDTOs);
        }



        // 获取菜单信息
        if(ObjectUtil.equals(portalDTO.getClientType(),ClientTypeEnum.PC.getVal())){
            // Only PC portals load a menu. Mobile detail responses have no menu at all.
            WorkBenchMenu workBenchMenu = menuMongoDao.queryMenuById(workBenchPortal.getMenuId());
            MenuDTO menuDTO = menuMapper.toMenuDTO(workBenchMenu);

            // 查询菜单选项信息
            List<WorkBenchMenuItem> workBenchMenuItems = menuItemMongoDao.queryMenuItemByMenuId(workBenchPortal.getMenuId());
            // With no items, the menu is returned without a menu list.
            if (CollectionUtils.isNotEmpty(workBenchMenuItems)) {
                // 有菜单选项，创建父子层级
                List<MenuItemDTO> menuItemDTOs = menuItemMapper.toMenuItemDTOs(workBenchMenuItems);
                // 给叶子节点菜单赋一个空集合
                menuItemDTOs.forEach(e -> {
                    // Menu-type items that have no children get an empty list instead of null. Job
                    // and component items keep what the mapper gave them.
                    if (CollectionUtils.isEmpty(e.getChildren())
                        && ObjectUtil.equals(e.getMenuType(), MenuItemTypeEnum.MENU.getVal())) {
                        e.setChildren(new ArrayList<>());
                    }
                });
                // 构建树形结构
                List<MenuItemDTO> buildMenuTree = buildMenuTree(menuItemDTOs, MenuItemLevelEnum.Third.getVal());
                // Menu填充数据
                menuDTO.setMenuList(buildMenuTree);

            }
            // Portal填充Menu数据
            portalDTO.setMenu(menuDTO);
        }

        //查询关联应用编码列表
        List<WorkBenchRelatedApp> workBenchRelatedApps = relatedAppMongoDao.queryRelatedAppsByEleIdAndEleType(Collections.singletonList(id), EleTypeEnum.PORTAL.getVal());

        // Only the application codes are returned, not the full related-app rows.
        if (CollectionUtils.isNotEmpty(workBenchRelatedApps)) {
            List<String> result = workBenchRelatedApps.stream()
                    .map(WorkBenchRelatedApp::getRelatedApplication)
                    .collect(Collectors.toList());
            // 填充到PortalDTO中
            portalDTO.setRelatedAppCodes(result);
        }

        //校验门户是否发布到生产环境
        List<String> portalIdList = new ArrayList<>();
        portalIdList.add(id);
        // A single-id version of the production check in pageQuery. It uses the portal's own
        // application, not one passed by the caller.
        Map<String,Boolean> isPortalsPublishedProdMap = workbenchPublishService.isPortalsPublishedProd(portalIdList, workBenchPortal.getApplication(), null, UserHelper.getCurrentIamToken(), tenantService.getTenantByToken(UserHelper.getCurrentIamToken()));
        //查询到已发布到生产时设置publishProdFlag为true
        if (null != isPortalsPublishedProdMap && !isPortalsPublishedProdMap.isEmpty() && null != isPortalsPublishedProdMap.get(portalDTO.getId())){
            portalDTO.setPublishProdFlag(true);
        }
        return portalDTO;
    }

    /**
     * 构建树形数据
     *
     * @param menuItemDTOs  节点列表
     * @param menuItemLevel 父子层级
     * @return 节点列表
     */
    private List<MenuItemDTO> buildMenuTree(List<MenuItemDTO> menuItemDTOs, Integer menuItemLevel) {
        // 层级为1返回
        if (ObjectUtil.equals(menuItemLevel,MenuItemLevelEnum.First.getVal())) {
            // Base case: the items left at the first level are the roots, and deeper items now
            // hang under them.
            return menuItemDTOs;
        }
        // Id,children
        Map<String, List<MenuItemDTO>> collect = menuItemDTOs.stream()
                .filter(e -> ObjectUtil.equals(e.getLevel(), menuItemLevel))
                .collect(Collectors.groupingBy(MenuItemDTO::getMenuItemParentId));
        // map不为空
        if (MapUtils.isNotEmpty(collect)) {
            // The current level is removed from the flat list before attaching, so after all
            // levels only first-level items remain. This changes the caller's list.
            menuItemDTOs.removeIf(e -> ObjectUtil.equals(e.getLevel(), menuItemLevel));
            // Each group replaces the children of the item whose id matches its key. In the
            // example, B gets [C], then at level 2 A gets [B]. A group whose parent id matches no
            // item left in the list is dropped.
            collect.forEach((k, v) -> menuItemDTOs.forEach(e -> {
                if (ObjectUtil.equals(e.getId(), k)) {
                    e.setChildren(v);
                }
            }));
        }
        // Recurses one level up each time, ending at the first level.
        return buildMenuTree(menuItemDTOs, menuItemLevel - 1);
    }
    /**
     * 获取轮播中的自定义组件Id
     * @param portalContents 门户内容集合
     * @return 自定义组件ID列表
     */
    private List<String> getCustomComponentIdsFromCarousel(List<WorkBenchPortalContent> portalContents) {
        // Only contents with a non-empty config and at least one carousel image are considered.
        List<String> customComponentIds = new ArrayList<>();
        List<WorkBenchPortalContent> portalContentResult = portalContents.stream().filter(e -> MapUtils.isNotEmpty(e.getContentConfig()) &&
                null != e.getCarouselInfo() &&
                CollectionUtils.isNotEmpty(e.getCarouselInfo().getImageList())).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(portalContentResult)) {
            return customComponentIds;
        }
        portalContentResult.forEach(e -> {
            // Collects the jump value of each carousel image whose jump type is APP, JOB or
            // BUSINESS_TODO. Duplicates are kept and the order follows the contents and their
            // images.
            List<String> result = e.getCarouselInfo().getImageList().stream()
                    // 判断三种情况
                    .filter(i ->
                            WebLinkTypeEnum.APP.getVal().equals(i.getJumpType()) ||
                                    WebLinkTypeEnum.JOB.getVal().equals(i.getJumpType()) ||
                                    WebLinkTypeEnum.BUSINESS_TODO.getVal().equals(i.getJumpType()
                                    ))
                    .map(PortalContentCarouselImage::getJumpValue)
                    .collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(result)) {
                customComponentIds.addAll(result);
            }
        });
        return customComponentIds;
    }

    /**
     * 保存门户信息(pc&移动端)
     *
     * @param portalDTO 门户信息
     * @return 保存结果
     */
    @Override
    public CommonVO save(PortalDTO portalDTO) {
        // 校验
        validSavePortalDTO(portalDTO);

        // Portal
        WorkBenchPortal portal = portalMapper.toWorkBenchPortal(portalDTO);
        // The portal code comes from the DAO, which is given the client type.
        portal.setCode(portalMongoDao.getCode(portal.getClientType()));

        // Menu
        WorkBenchMenu workBenchMenu = new WorkBenchMenu();
        List<WorkBenchMenuItem> menuItems = new ArrayList<>();
        if(ObjectUtil.equals(portalDTO.getClientType(),ClientTypeEnum.PC.getVal())) {
            workBenchMenu = menuMapper.toWorkBenchMenu(portalDTO.getMenu());
            // The new menu's id is read from the mapped menu and stored on the portal, which links
            // the two documents.
            String menuId = workBenchMenu.getId();
            portal.setMenuId(menuId);

            // 树形数据改成列表数据
            menuItems = saveAllMenuItem(portalDTO.getMenu().getMenuList(), new ArrayList<>(), null);
            // The menu id is assigned after flattening, because the DTO items do not carry it.
            menuItems.forEach(e -> e.setMenuId(menuId));
            // Tree checks run before any write, so a rejected menu leaves nothing stored.
            verifyMenuTree(menuItems);
        }

        // PortalContent
        List<WorkBenchPortalContent> portalContents = portalContentMapper.toWorkBenchPortalContents(portalDTO.getContentList());
        // Each content gets the mapped portal's id and a new SnowFlake id. The ids of incoming
        // contents are not reused on create.
        portalContents.forEach(e -> e.setPortalId(portal.getId()).setId(String.valueOf(SnowFlake.getInstance().newId())));

        // RelatedApp
        List<Application> applications = applicationService.getApplications(portalDTO.getRelatedAppCodes());
        List<WorkBenchRelatedApp> workBenchRelatedApps = relatedAppMapper.toWorkBenchRelatedApps(applications);
        // Each related-app row records the owning application and points at the portal through
        // eleId.
        workBenchRelatedApps.forEach(e -> e.setApplication(portalDTO.getApplication()).setEleId(portal.getId()));

        // Thumbnail
        WorkBenchThumbnail workBenchThumbnail = thumbnailMapper.toWorkBenchThumbnail(portal);

        // 保存
        if(ObjectUtil.equals(portalDTO.getClientType(),ClientTypeEnum.PC.getVal())) {
            // Writes are made in sequence: menu and items first, then portal, contents, related
            // apps and thumbnail.
            mongoMultiRepositoryDecorator.workBenchSave(workBenchMenu);
            mongoMultiRepositoryDecorator.workBenchInsert(menuItems, WorkBenchMenuItem.class);

        }
        mongoMultiRepositoryDecorator.workBenchSave(portal);
        mongoMultiRepositoryDecorator.workBenchInsert(portalContents, WorkBenchPortalContent.class);
        mongoMultiRepositoryDecorator.workBenchInsert(workBenchRelatedApps, WorkBenchRelatedApp.class);
        mongoMultiRepositoryDecorator.workBenchSave(workBenchThumbnail);

        // 同步资产信息
        syncSaveAssets(portal);

        return new CommonVO(portal.getId(), portal.getName());
    }

    /**
     * 更新(pc和移动端)
     * @param portalDTO 待更新对象
     * @return 保存结果
     */
    @Override
    public CommonVO update(PortalDTO portalDTO) {
        // 校验
        validSavePortalDTO(portalDTO);
        // 查询门户信息
        WorkBenchPortal portal = portalMongoDao.queryPortalById(portalDTO.getId());

        // 判空
        if (null == portal) {
            throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("没有查询到对应结果"));
        }

        // 对应的属性赋值
        portalMapper.updatePortalByPortalDTO(portalDTO, portal);

        WorkBenchMenu menu = new WorkBenchMenu();
        List<WorkBenchMenuItem> menuItems = new ArrayList<>();
        if(ObjectUtil.equals(portalDTO.getClientType(),ClientTypeEnum.PC.getVal())) {
            // 查询旧菜单
            menu = menuMongoDao.queryMenuById(portal.getMenuId());
            // 根据旧菜单id查询菜单内容，判空
            if (null == menu) {
                throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("没有查询到对应结果"));
            }
            // 赋值
            menuMapper.updateMenu(portalDTO.getMenu(), menu);

            // 树形数据改成列表数据
            menuItems = saveAllMenuItem(portalDTO.getMenu().getMenuList(), new ArrayList<>(), null);
            // New items reuse the portal's menu id. The old items for that menu id are deleted
            // further down before these are inserted.
            menuItems.forEach(e -> e.setMenuId(portal.getMenuId()));
            verifyMenuTree(menuItems);
        }

        // 根据UUID匹配旧内容，重新组装内容
        Map<String, WorkBenchPortalContent> oldPortalContentMap = portalContentMongoDao.queryPortalContentByPortalId(Collections.singletonList(portal.getId()))
                .stream()
                .collect(Collectors.toMap(WorkBenchPortalContent::getContentUuid, Function.identity()));
        List<WorkBenchPortalContent> workBenchPortalContents = portalContentMapper.toWorkBenchPortalContents(portalDTO.getContentList());
        workBenchPortalContents.forEach(e -> {
            // An incoming content whose UUID is not stored gets a new id. A matching one keeps the
            // old id and creation audit fields, so its identity survives the delete and re-insert
            // below.
            if (null == oldPortalContentMap.get(e.getContentUuid())) {
                e.setId(String.valueOf(SnowFlake.getInstance().newId()));
            } else {
                WorkBenchPortalContent oldPortalContent = oldPortalContentMap.get(e.getContentUuid());
                e.setId(oldPortalContent.getId())
                        .setCreateTime(oldPortalContent.getCreateTime())
                        .setCreateUserId(oldPortalContent.getCreateUserId())
                        .setCreateUserName(oldPortalContent.getCreateUserName());
            }
            // Every incoming content is bound to this portal whatever the DTO held. Stored
            // contents whose UUID is absent from the DTO are removed by the delete below and never
            // re-inserted.
            e.setPortalId(portal.getId());
        });

        // Old related apps are indexed by application code, so a code kept across the update keeps
        // its row id and creation fields.
        Map<String, WorkBenchRelatedApp> oldRelatedAppMap = relatedAppMongoDao.queryRelatedAppsByEleIdAndEleType(Collections.singletonList(portal.getId()), EleTypeEnum.PORTAL.getVal())
                .stream()
                .collect(Collectors.toMap(WorkBenchRelatedApp::getRelatedApplication, Function.identity()));
        // The key set of the map, used only for membership tests.
        Set<String> oldRelatedApplications = oldRelatedAppMap.keySet();
        List<Application> applications = applicationService.getApplications(portalDTO.getRelatedAppCodes());
        List<WorkBenchRelatedApp> newRelatedApps = relatedAppMapper.toWorkBenchRelatedApps(applications);
        newRelatedApps.forEach(e -> {
            if (oldRelatedApplications.contains(e.getRelatedApplication())) {
                WorkBenchRelatedApp oldRelatedApp = oldRelatedAppMap.get(e.getRelatedApplication());
                e.setId(oldRelatedApp.getId())
                        .setCreateTime(oldRelatedApp.getCreateTime())
                        .setCreateUserName(oldRelatedApp.getCreateUserName())
                        .setCreateUserId(oldRelatedApp.getCreateUserId());
            } else {
                // A newly added application gets a new SnowFlake id.
                e.setId(String.valueOf(SnowFlake.getInstance().newId()));
            }
        });
        // eleId comes from the DTO id, which is the id the portal was loaded by.
        newRelatedApps.forEach(e -> e.setApplication(portalDTO.getApplication()).setEleId(portalDTO.getId()));

        // 新建缩略图,再删
        WorkBenchThumbnail workBenchThumbnail = thumbnailMapper.toWorkBenchThumbnail(portal);
        // delete
        portalContentMongoDao.deletePortalContentByPortalId(Collections.singletonList(portal.getId()));
        menuItemMongoDao.deleteMenuItemsByMenuId(Collections.singletonList(portal.getMenuId()));
        relatedAppMongoDao.deleteRelatedAppsByEleIdAndEleType(Collections.singletonList(portal.getId()), EleTypeEnum.PORTAL.getVal());
        thumbnailMongoDao.deleteThumbnailByEleIdAndEleType(Collections.singletonList(portal.getId()), EleTypeEnum.PORTAL.getVal());

        // Only PC portals rewrite the menu and its items.
        if(ObjectUtil.equals(portalDTO.getClientType(),ClientTypeEnum.PC.getVal())) {
            // 保存修改操作
            mongoMultiRepositoryDecorator.workBenchSave(menu);
            mongoMultiRepositoryDecorator.workBenchInsert(menuItems, WorkBenchMenuItem.class);

        }
        mongoMultiRepositoryDecorator.workBenchSave(portal);
        mongoMultiRepositoryDecorator.workBenchInsert(workBenchPortalContents, WorkBenchPortalContent.class);
        mongoMultiRepositoryDecorator.workBenchInsert(newRelatedApps, WorkBenchRelatedApp.class);
        mongoMultiRepositoryDecorator.workBenchSave(workBenchThumbnail);

        // 同步资产信息
        syncSaveAssets(portal);

        // 返回结果对象
        return new CommonVO(portal.getId(), portal.getName());
    }

    /**
     * 对portalDTO进行校验
     * @param portalDTO 门户信息
     */
    private void validSavePortalDTO(PortalDTO portalDTO) {
        // Menu checks apply only to PC portals.
        if(ObjectUtil.equals(portalDTO.getClientType(),ClientTypeEnum.PC.getVal())) {
            // 菜单信息
            if (null == portalDTO.getMenu()) {
                throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("菜单为空"));
            }

            // An empty item list is rejected only when systemMenuFlag equals NO_SYSTEM_MENU; any
            // other flag allows a menu with no items.
            if (CollectionUtils.isEmpty(portalDTO.getMenu().getMenuList())
                    && portalDTO.getMenu().getSystemMenuFlag().equals(SystemMenuFlagEnum.NO_SYSTEM_MENU.getVal())) {
                throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("菜单项为空"));
            }
        }
        //关联应用校验
        if (CollectionUtils.isEmpty(portalDTO.getRelatedAppCodes())) {
            // Both client types need at least one related application code.
            throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("关联应用为空"));
        }
        // 存量校验，校验名称是否重复
        portalMongoDao.validateName(portalDTO);
    }

    /**
     * 校验菜单树
     *
     * @param workBenchMenuItems 菜单树列表
     */
    private void verifyMenuTree(List<WorkBenchMenuItem> workBenchMenuItems) {
        // An empty or null list passes, which happens for a system menu with no items.
        if (CollectionUtils.isEmpty(workBenchMenuItems)) {
            return;
        }
        // 深度校验
        boolean isMoreThanThree = workBenchMenuItems.stream()
                .anyMatch(e -> e.getMenuItemLevel() > MenuItemLevelEnum.Third.getVal());
        if (isMoreThanThree) {
            throw new WorkbenchException(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("菜单深度超过3层"));
        }
        // 长度校验
        workBenchMenuItems.forEach(e -> {
            // Each item name must be non-empty and no longer than MAXIMUM_MENU_ITEM_NAME_LENGTH
            // characters. The first item that fails throws.
            if (e.getMenuItemName().length() <= WorkBenchConstant.MAXIMUM_MENU_ITEM_NAME_LENGTH
                    && !e.getMenuItemName().isEmpty()) {
                return;
            }
            throw new WorkbenchException(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("菜单项的长度在1-40之间"));
        });
        // 父级ID相同的元素，数量不超过上限
        workBenchMenuItems.stream()
                .filter(e -> ObjectUtil.isNotNull(e.getMenuItemParentId()))
                .collect(Collectors.groupingBy(WorkBenchMenuItem::getMenuItemParentId, Collectors.counting()))
                .values()
                .forEach(e -> {
                    // A parent with more than MAXIMUM_LEVEL_MENU children rejects the menu.
                    if (e > WorkBenchConstant.MAXIMUM_LEVEL_MENU) {
                        throw new WorkbenchException(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("菜单数量超过50"));
                    }
                });
        // 菜单组名称，菜单名称，不可以相同
        List<String> menuNames = workBenchMenuItems.stream()
                .filter(e -> ObjectUtil.equals(e.getMenuItemType(), MenuItemTypeEnum.MENU.getVal()))
                .map(WorkBenchMenuItem::getMenuItemName)
                .collect(Collectors.toList());
        // 名称去重
        Set<String> filterMenuNames = new HashSet<>(menuNames);
        if(menuNames.size() != filterMenuNames.size()){
            throw new WorkbenchException(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("名称重复"));
        }
        // Names of job and component items, used to check that no menu shares a name with one of
        // them.
        List<String> jobAndComponentNames = workBenchMenuItems.stream()
                .filter(e -> Arrays.asList(MenuItemTypeEnum.JOB.getVal(),
                        MenuItemTypeEnum.COMPONENT.getVal()).contains(e.getMenuItemType()))
                .map(WorkBenchMenuItem::getMenuItemName)
                .collect(Collectors.toList());
        // Collections.disjoint is true when the two lists share no name, so the throw below
        // happens only when a menu name equals a job or component name.
        boolean hasIntersection = Collections.disjoint(menuNames, jobAndComponentNames);
        if (!hasIntersection) {
            throw new WorkbenchException(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("名称重复"));
        }

        // 一级非菜单项（组件、作业），名称不可以相同
        List<String> firstLevelMenuItem = workBenchMenuItems.stream()
                .filter(e -> ObjectUtil.notEqual(e.getMenuItemType(), MenuItemTypeEnum.MENU.getVal()) &&
                        ObjectUtil.equals(e.getMenuItemLevel(), MenuItemLevelEnum.First.getVal()))
                .map(WorkBenchMenuItem::getMenuItemName)
                .collect(Collectors.toList());

        // 名称去重
        Set<String> deduplicationResult = new HashSet<>(firstLevelMenuItem);
        if(deduplicationResult.size() != firstLevelMenuItem.size()){
            throw new WorkbenchException(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("名称重复"));
        }

        // 非一级父级相同的元素，不可以重复
        Map<String, List<WorkBenchMenuItem>> notFirstLevelMenuItem = workBenchMenuItems.stream().filter(e -> ObjectUtil.notEqual(e.getMenuItemType(), MenuItemTypeEnum.MENU.getVal()) && null != e.getMenuItemParentId())
                .collect(Collectors.groupingBy(WorkBenchMenuItem::getMenuItemParentId));
        // 验证k、v将key，进行分组，value去重，不相等
        notFirstLevelMenuItem.forEach((k, v) -> {
            // Duplicates here are judged by WorkBenchMenuItem's equals and hashCode, not by
            // comparing names alone.
            Set<WorkBenchMenuItem> result = new HashSet<>(v);
            if (result.size() != v.size()) {
                throw new WorkbenchException(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("名称重复"));
            }
        });

        // 作业和组件下不可以有菜单、作业、组件
        List<String> parentIds = workBenchMenuItems.stream()
                .map(WorkBenchMenuItem::getMenuItemParentId)
                .distinct()
                .collect(Collectors.toList());
        // The ids of all job and component items.
        List<String> jobAndComponentIds = workBenchMenuItems.stream()
                .filter(e -> ObjectUtil.notEqual(e.getMenuItemType(), MenuItemTypeEnum.MENU.getVal()))
                .map(WorkBenchMenuItem::getId)
                .collect(Collectors.toList());
        // If any item's parent is a job or component, the menu is rejected, so only menu-type
        // items may have children.
        if (!Collections.disjoint(parentIds, jobAndComponentIds)) {
            throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("作业和组件下不能创建菜单、作业、组件"));
        }
    }

    /**
     * 递归将树形菜单转换为菜单项列表
     *
     * @param menuList           树形菜单结构
     * @param workBenchMenuItems 菜单项列表
     * @param parent             父节点
     * @return 菜单项列表
     */
    private List<WorkBenchMenuItem> saveAllMenuItem(List<MenuItemDTO> menuList, List<WorkBenchMenuItem> workBenchMenuItems, WorkBenchMenuItem parent) {
        // The end of a branch; the list passed down as the accumulator is returned unchanged.
        if (CollectionUtils.isEmpty(menuList)) {
            return workBenchMenuItems;
        }
        // Depth-first, parents before children, so each parent is mapped before its children read
        // its id. A(level 1) with child B(level 2) gives [A, B], with B's parent id and name taken
        // from A.
        menuList.forEach(e -> {
            WorkBenchMenuItem workBenchMenuItem = menuItemMapper.toWorkBenchMenuItem(e);
            // 非第一层
            if (ObjectUtil.notEqual(workBenchMenuItem.getMenuItemLevel(), MenuItemLevelEnum.First.getVal())) {
                workBenchMenuItem.setMenuItemParentId(parent.getId());
                workBenchMenuItem.setMenuItemParentName(parent.getMenuItemName());
            }
            workBenchMenuItems.add(workBenchMenuItem);

            if (CollectionUtils.isNotEmpty(e.getChildren())) {
                // The same accumulator list is passed down, so the result is one flat list for the
                // whole tree.
                saveAllMenuItem(e.getChildren(), workBenchMenuItems, workBenchMenuItem);
            }
        });
        return workBenchMenuItems;
    }

    /**
     * 删除Portal(pc & 移动端)
     *
     * @param portalIdsDTO id列表,应用
     * @return 结果响应体
     */
    @Override
    public List<CommonVO> batchDelete(PortalIdsDTO portalIdsDTO) {

        //根据应用信息校验门户集合拆分为可操作集合和不可校操作集合
        Map<String,Boolean> isPortalsPublishedProdMap = workbenchPublishService.isPortalsPublishedProd(portalIdsDTO.getIds(), portalIdsDTO.getApplication(), null, UserHelper.getCurrentIamToken(), tenantService.getTenantByToken(UserHelper.getCurrentIamToken()));
        // Split in the same way as asDraft: ids that are keys of the published map are kept and
        // reported, and the rest are deleted.
        List<String> unDeleteIds = portalIdsDTO.getIds().stream().filter(isPortalsPublishedProdMap::containsKey).collect(Collectors.toList());
        List<String> deleteIds = portalIdsDTO.getIds().stream().filter(e -> !unDeleteIds.contains(e)).collect(Collectors.toList());
        // 存在可删除的门户
        if (CollectionUtils.isNotEmpty(deleteIds)) {
            // 查询门户信息
            List<WorkBenchPortal> deletablePortal = portalMongoDao.queryPortalByIds(deleteIds);
            // 判空
            if (CollectionUtils.isEmpty(deletablePortal)) {
                // If none of the deletable ids exists, the call fails before anything is deleted.
                throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("没有查询到对应结果"));
            }
            // 删除门户资产信息
            deletablePortal.forEach(workBenchPortal->{
                // Asset removal is requested for each portal before its database rows are deleted.
                syncDelAssets(workBenchPortal);
            });

            //删除门户
            portalMongoDao.deletePortalByIds(deleteIds);

            // 删除门户内容
            portalContentMongoDao.deletePortalContentByPortalId(deleteIds);
            // The first portal's client type decides for the whole batch whether menus and menu
            // items are deleted.
            if(ObjectUtil.equals(deletablePortal.get(0).getClientType(),ClientTypeEnum.PC.getVal())){
                // 删除菜单和菜单选项
                List<String> deleteMenuIds = deletablePortal.stream().map(WorkBenchPortal::getMenuId).collect(Collectors.toList());
                menuMongoDao.deleteMenuByIds(deleteMenuIds);
                menuItemMongoDao.deleteMenuItemsByMenuId(deleteMenuIds);
            }
            // 删除关联应用
            relatedAppMongoDao.deleteRelatedAppsByEleIdAndEleType(deleteIds, EleTypeEnum.PORTAL.getVal());

            // 删除缩略图
            thumbnailMongoDao.deleteThumbnailByEleIdAndEleType(deleteIds, EleTypeEnum.PORTAL.getVal());

            // The tenant id here comes from the CurThreadInfoUtils token, while the production
            // check above used UserHelper's token.
            String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
            //调用deploy环境删除流程
            deleteIds.forEach(portalId -> {
                // Each id is parsed as a long for the deploy service, so it must be a numeric
                // SnowFlake id. A non-numeric id throws after the local deletes have already
                // happened.
                deployServiceApiHelper.deleteWorkbenchAppPortal(portalIdsDTO.getApplication(),tenantId,Long.parseLong(portalId));
            });
            //调用数据中心删除的接口
            deletablePortal.stream().forEach(workBenchPortal -> {
                syncDelAssets(workBenchPortal);
            });
        }
        //组装未删除数据信息，存在就抛出异常
        if (CollectionUtils.isNotEmpty(unDeleteIds)){
            // Refused portals are reloaded after the deletes, so the exception reports them while
            // the other deletions stay in effect.
            List<WorkBenchPortal> undeletablePortals = portalMongoDao.queryPortalByIds(unDeleteIds);
            List<CommonVO> commonVOList = portalMapper.toCommonVOList(undeletablePortals);
            throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("已发布至生产环境的门户无法删除!!"),commonVOList);
        }

        // 返回
        return Lists.newArrayList();
    }

    /**
     * 复制Portal(仅移动端才能复制)
     *
     * @param id 门户id
     * @return 结果响应体
     */
    @Override
    public Boolean copyPortal(String id) {

        // 查询Portal
        WorkBenchPortal workBenchPortal = portalMongoDao.queryPortalById(id);

        // 判空
        if (null == workBenchPortal || ObjectUtil.equals(workBenchPortal.getClientType(), ClientTypeEnum.PC.getVal())) {
            // PC portals cannot be copied and are reported with the same not-found message as a
            // missing id.
            throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("没有查询到对应结果"));
        }
        // The cast requires the portal's lang map to hold a MultiLanguageDTO under the name key.
        MultiLanguageDTO<String> stringMultiLanguageDTO = (MultiLanguageDTO<String>) workBenchPortal.getLang().get("name");
        String name = workBenchPortal.getName();
        String zh_CNName = stringMultiLanguageDTO.getZh_CN();
        String zh_TWName = stringMultiLanguageDTO.getZh_TW();
        String en_USName = stringMultiLanguageDTO.getEn_US();
        // Only the main name's length decides truncation. If it exceeds 7 characters, the name and
        // all three language values are cut to 7; StringUtils.substring accepts a null language
        // value. "Sales Dashboard" becomes "Sales D".
        if (workBenchPortal.getName().length() > 7){
            name = workBenchPortal.getName().substring(0,7);
            zh_CNName = StringUtils.substring(zh_CNName, 0, 7);
            zh_TWName = StringUtils.substring(zh_TWName, 0, 7);
            en_USName = StringUtils.substring(en_USName, 0, 7);
        }
        // 生成一个新的portalId
        String newPortalID = String.valueOf(SnowFlake.getInstance().newId());

        // 复制portal，重置ID，创建时间，更新时间，生成一个新的门户名称，修改草稿状态为true，逐条修改多语言（保持唯一性）
        workBenchPortal.setId(newPortalID)
                .setName(name + '_'
                        + DateTimeUtil.getNowTime(null)
                        + '_' + "复制")
                .setDraftFlag(Boolean.TRUE)
                .setPublishFlag(Boolean.FALSE)
                .setCreateTime(null)
                .setCreateUserId(null)
                .setCreateUserName(null)
                .setModifyTime(null)
                .setModifyUserId(null)
                .setModifyUserName(null);
        // This DTO is the object held in the portal's lang map, so changing it before the save
        // below puts the new localized names into the copy.
        stringMultiLanguageDTO.setZh_CN(zh_CNName + '_'
                        + DateTimeUtil.getNowTime(null)
                         + '_' + "复制")
                .setZh_TW(zh_TWName + '_'
                        + DateTimeUtil.getNowTime(null)
                        + '_' + "复制")
                .setEn_US(en_USName + '_'
                        + DateTimeUtil.getNowTime(null)
                        + '_' + "复制");
        // 保存
        mongoMultiRepositoryDecorator.workBenchSave(workBenchPortal);

        // 复制portalContent,重置ID，
        List<WorkBenchPortalContent> portalContentList = portalContentMongoDao.queryPortalContentByPortalId(Collections.singletonList(id));
        if (CollectionUtils.isNotEmpty(portalContentList)) {
            // Each content gets a new SnowFlake id, points at the new portal, and has its audit
            // fields cleared.
            portalContentList.forEach(x -> x.setId(String.valueOf(SnowFlake.getInstance().newId())).setPortalId(newPortalID)
                    .setCreateTime(null)
                    .setCreateUserId(null)
                    .setCreateUserName(null)
                    .setModifyTime(null)
                    .setModifyUserId(null)
                    .setModifyUserName(null));
            // 保存
            mongoMultiRepositoryDecorator.workBenchInsert(portalContentList, WorkBenchPortalContent.class);
        }

        // 复制relateApp,重置ID
        List<WorkBenchRelatedApp> workBenchRelatedAppList = relatedAppMongoDao.queryRelatedAppsByEleIdAndEleType(Collections.singletonList(id), EleTypeEnum.PORTAL.getVal());
        if (CollectionUtils.isNotEmpty(workBenchRelatedAppList)) {
            // Related-app rows are duplicated in the same way, with eleId set to the new portal.
            workBenchRelatedAppList.forEach(x -> x.setId(String.valueOf(SnowFlake.getInstance().newId())).setEleId(newPortalID)
                    .setCreateTime(null)
                    .setCreateUserId(null)
                    .setCreateUserName(null)
                    .setModifyTime(null)
                    .setModifyUserId(null)
                    .setModifyUserName(null));
            // 保存
            mongoMultiRepositoryDecorator.workBenchInsert(workBenchRelatedAppList, WorkBenchRelatedApp.class);
        }
        // 复制 缩略图,重置ID
        List<WorkBenchThumbnail> workBenchThumbnailList = thumbnailMongoDao.queryThumbnailsByEleIdAndEleType(Collections.singletonList(id), EleTypeEnum.PORTAL.getVal());
        if (CollectionUtils.isNotEmpty(workBenchThumbnailList)) {
            workBenchThumbnailList.forEach(x -> {
                // The thumbnail's id is cleared rather than given a SnowFlake id like the other
                // copied rows.
                x.setId(null)
                        .setCreateTime(null)
                        .setCreateUserId(null)
                        .setCreateUserName(null)
                        .setModifyTime(null)
                        .setModifyUserId(null)
                        .setModifyUserName(null);
                x.setEleId(newPortalID);
            });
            // No menu is copied; only non-PC portals reach this point.
            mongoMultiRepositoryDecorator.workBenchInsert(workBenchThumbnailList, WorkBenchThumbnail.class);
        }
        // 返回
        return true;
    }

    /**
     * 校验PC端菜单临时存储菜单名称
     *
     * @param validMenuName 菜单临时存储DTO
     * @return 校验结果
     */
    @Override
    public Boolean validMenuTempName(ValidMenuNameDTO validMenuName) {
        // 校验
        return menuMongoDao.validMenuName(validMenuName);
    }

    /**
     * 任务列表查询
     *
     * @param relatedAppCodes 关联应用code集合
     * @return 按应用分组的RelatedAppWorks
     */
    @Override
    public List<RelatedAppWorkRespDto> queryRelatedAppWork(List<String> relatedAppCodes) {
        List<RelatedAppWorkRespDto> relatedAppWorks = new ArrayList<>();

        // Null or empty codes return an empty list without querying.
        if(CollectionUtils.isEmpty(relatedAppCodes)) {
            return relatedAppWorks;
        }

        List<RelatedAppWorkRespDto.RelatedAppWork> allWorks = new ArrayList<>();

        // 查询报表和数据录入活动。
        List<String> patterns = Arrays.asList("STATEMENT", "DATA_ENTRY");
        // Report and data-entry activities are fetched first, so in each group they come before
        // project works.
        List<RelatedAppWorkRespDto.RelatedAppWork> reportAndDataEntiryList = findReportAndDataEntryList(patterns,relatedAppCodes);
        allWorks.addAll(reportAndDataEntiryList);
        // 查询项目任务，只查询启动状态任务。
        List<RelatedAppWorkRespDto.RelatedAppWork> startProjects = findStartProjectList(relatedAppCodes);
        allWorks.addAll(startProjects);
        // With no works, the application lookup is skipped.
        if(CollectionUtils.isEmpty(allWorks)) {
            return relatedAppWorks;
        }

        // 查询应用的多语言名称。
        List<Application> applications = applicationService.getApplications(relatedAppCodes);

        // The request's current locale, used to choose each application's localized name.
        String locale = (DWResourceBundleUtils.getCurrentLocale()).toString();

        // Maps each application code to its name in the current locale, with the plain name passed
        // as the fallback. When codes repeat, the later application wins.
        Map<String, String> appCodeNameMap = applications.stream().collect(Collectors.toMap(Application::getCode, application -> LanguageUtil.processLocaleLanguage(application.getLang(), locale, "name", application.getName()),(oldVal,newVal) -> newVal));

        // Works are grouped by application code. This is a HashMap, so the order of the groups
        // returned is not defined.
        Map<String, RelatedAppWorkRespDto> respMap = new HashMap<>();
        // 以应用为分组放置work。
        for(RelatedAppWorkRespDto.RelatedAppWork work : allWorks) {
            RelatedAppWorkRespDto resp = respMap.get(work.getAppCode());
            // The first work of an application creates its group. An application with no works
            // gets no group.
            if(null == resp) {
                resp = new RelatedAppWorkRespDto();
                resp.setAppCode(work.getAppCode());
                // An app code that was not among the loaded applications gives a null name.
                resp.setAppName(appCodeNameMap.get(work.getAppCode()));
                resp.setData(new ArrayList<>());
                respMap.put(work.getAppCode(),resp);
            }
            resp.getData().add(work);
        }

        return new ArrayList<>(respMap.values());
    }

    /**
     * 查询报表和数据录入活动
     * @param patterns 活动类型
     * @param relatedAppCodes 关联应用code集合
     * @return 活动列表
     */
    private List<RelatedAppWorkRespDto.RelatedAppWork> findReportAndDataEntryList(List<String> patterns, List<String> relatedAppCodes) {
        // The service is asked for activities of the given patterns in the given applications, and
        // each is converted into the shared work shape.
        List<ActivityDto> activities = activityConfigService.getActivityListByPatternsAndApplications(patterns, relatedAppCodes);
        if(CollectionUtils.isEmpty(activities)) {
            return new ArrayList<>();
        }

        return activities.stream().map(WorkbenchConverter::toRelatedAppWork).collect(Collectors.toList());
    }

    /**
     * 查询启动状态的项目作业
     * @param relatedAppCodes 关联应用code集合
     * @return 项目作业列表
     */
    private List<RelatedAppWorkRespDto.RelatedAppWork>  findStartProjectList(List<String> relatedAppCodes) {
        // The codes are passed as a set, so duplicates in the request do not repeat the lookup.
        List<Project> startProjects = projectService.findStartProjectList(new HashSet<>(relatedAppCodes));
        if(CollectionUtils.isEmpty(startProjects)) {
            return new ArrayList<>();
        }

        return startProjects.stream().map(WorkbenchConverter::toRelatedAppWork).collect(Collectors.toList());
    }

    @Override
    public List<String> published(List<String> ids) {
        // 查询参数为空
        if (CollectionUtils.isEmpty(ids)) {
            throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("查询参数为空"));
        }

        // The query is limited to the caller's tenant, so ids from another tenant count as
        // missing.
        String tenantId = tenantService.getTenantByToken(CurThreadInfoUtils.getIamToken());
        // 查询符合条件的Portal
        Criteria criteria = Criteria.where("id").in(ids).and("tenantId").is(tenantId);
        List<WorkBenchPortal> workBenchPortals = mongoMultiRepositoryDecorator.find(new Query(criteria), WorkBenchPortal.class);

        // 判断ids与workBenchPortals正反校验，总数与个体校验
        if (ids.size() != workBenchPortals.size()) {
            throw WorkbenchException.fail(WorkBenchConstant.ERROR_CODE, workbenchUtils.getMessage("没有查询到对应结果"));
        }

        // 开始发布
        Update update = new Update().set("publishFlag", Boolean.TRUE);
        // 保存
        mongoMultiRepositoryDecorator.workBenchUpdate(new Query(criteria), update, WorkBenchPortal.class);

        // 返回ids
        return ids;
    }

    /**
     * 同步保存Portal的资产信息
     * @param workBenchPortal 门户
     */
    @Override
    @Async
    public void syncSaveAssets(WorkBenchPortal workBenchPortal) {
        // When the sync flag is off, nothing is queried or sent.
        if(!Boolean.parseBoolean(syncAssertFlag)){
            return ;
        }
        // Keys are the asset collection names the asset center receives. Each key maps to the
        // documents linked to this portal.
        Map<String, List<?>> assetsMap = new HashMap<>();

        //查询自身的资产
        assetsMap.put("wb_portal", com.google.common.collect.Lists.newArrayList(workBenchPortal));

        //查询填装应用配置的自定义设置信息
        List<WorkBenchAppCustomSetting> customSettingList = appCustomSettingMongoDao.queryCustomSettingByApplication(workBenchPortal.getApplication());
        // Custom settings are loaded for the whole application, not only for this portal.
        assetsMap.put("wb_appCustomSetting", com.google.common.collect.Lists.newArrayList(customSettingList));

        //查询填装应用配置的关联应用
        List<WorkBenchRelatedApp> relatedAppList = relatedAppMongoDao.queryRelatedAppsByEleIdAndEleType(com.google.common.collect.Lists.newArrayList(workBenchPortal.getId()), EleTypeEnum.PORTAL.getVal());
        assetsMap.put("wb_relatedApp", relatedAppList);

        //查询门户的内容
        List<WorkBenchPortalContent> portalContentList = portalContentMongoDao.queryPortalContentByPortalId(com.google.common.collect.Lists.newArrayList(workBenchPortal.getId()));
        // The portal's contents, also used below to find linked components and menus.
        assetsMap.put("wb_portalContent", portalContentList);

        //查询菜单项对应的组件内容
        List<WorkBenchComponent> componentList = new ArrayList<>();
        //查询门户内容的菜单内容
        List<WorkBenchMenu> menuList = new ArrayList<>();
        //查询菜单项的内容
        List<WorkBenchMenuItem> menuItemList = new ArrayList<>();
        if(CollectionUtils.isNotEmpty(portalContentList)){
            // Each content's contentId is used both as a component id and as a menu id, so a
            // content can point to either kind of document.
            List<String> portalContentIdList = portalContentList.stream().map(portalInfoContent -> {
                return portalInfoContent.getContentId();
            }).collect(Collectors.toList());
            //查询自定义组件的信息
            componentList = componentMongoDao.queryComponentById(portalContentIdList);
            //查询portalContent对应的menu
            menuList = menuMongoDao.queryMenuByIds(portalContentIdList);
            if(CollectionUtils.isNotEmpty(menuList)){
                List<String> menuIdList = menuList.stream().map(menu -> {
                    return menu.getId();
                }).collect(Collectors.toList());
                //查询菜单项的内容
                menuItemList = menuItemMongoDao.queryMenuItemByMenuIds(menuIdList);
            }
        }

        //查询Portal对应的menu
        WorkBenchMenu menu = menuMongoDao.queryMenuById(workBenchPortal.getMenuId());
        // The portal's own menu, present for PC portals, is added with its items to the
        // content-derived menus.
        if(null != menu){
            menuList.add(menu);
            List<WorkBenchMenuItem> menuItems = menuItemMongoDao.queryMenuItemByMenuId(menu.getId());
            if(CollectionUtils.isNotEmpty(menuItems)){
                menuItemList.addAll(menuItems);
            }
        }

        assetsMap.put("wb_component", componentList);
        assetsMap.put("wb_menu", menuList);
        assetsMap.put("wb_menuItem", menuItemList);

        //组装入参
        AssetInfoDto assetInfoDto = AssetInfoDto.create(workBenchPortal,assetsMap);

        assetCenter.saveWorkbenchAsset(assetInfoDto);
    }

    /**
     * 同步删除Portal的资产信息
     * @param workBenchPortal 门户
     */
    @Override
    @Async
    public void syncDelAssets(WorkBenchPortal workBenchPortal) {
        // The same flag check as syncSaveAssets.
        if(!Boolean.parseBoolean(syncAssertFlag)){
            return ;
        }
        // The asset is identified by the portal's code and application, the current branch key,
        // and the running-state status; no linked documents are sent.
        AssetInfoDto assetInfoDto = new AssetInfoDto();
        assetInfoDto.setCode(workBenchPortal.getCode());
        assetInfoDto.setApplication(workBenchPortal.getApplication());
        assetInfoDto.setSourceBranch(CurThreadInfoUtils.getBranchKey());
        assetInfoDto.setAdpStatus(VersionStatusEnum.RUN_STATE.getCode());
        assetCenter.deleteVersionAsset(assetInfoDto);
    }

}
