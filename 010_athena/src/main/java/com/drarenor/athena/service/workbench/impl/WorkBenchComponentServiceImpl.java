/*
 * Manages workbench components stored in MongoDB: paged listing, creation and update with category
 * and name checks, detail lookup, batch deletion that keeps referenced components, a listing split
 * into preset and custom components for PC or mobile clients, and seeding of system preset
 * components. Writes and the detail lookup go through the multi-repository decorator, other reads
 * go through the component DAO, and the mapper converts between DTOs, entities and view objects.
 * Create and update both run validateComponentDTO before any write. Batch delete asks the portal
 * content and menu item DAOs which ids are still referenced. queryMenuComponents builds a PC query
 * from menu configuration and hands it to queryComponents.
 */
package com.drarenor.athena.service.workbench.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import com.drarenor.athena.base.WorkbenchException;
import com.drarenor.athena.common.PageInfo;
import com.drarenor.athena.common.ResponseBody;
import com.drarenor.athena.config.WorkbenchMenuConfig;
import com.drarenor.athena.dao.mongodao.workbench.ComponentMongoDao;
import com.drarenor.athena.dao.mongodao.workbench.MenuItemMongoDao;
import com.drarenor.athena.dao.mongodao.workbench.PortalContentMongoDao;
import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.dto.workbench.PageQueryComponentDTO;
import com.drarenor.athena.dto.workbench.QueryComponentsDTO;
import com.drarenor.athena.dto.workbench.SaveComponentDTO;
import com.drarenor.athena.enums.workbench.ClientTypeEnum;
import com.drarenor.athena.enums.workbench.ContentTypeEnum;
import com.drarenor.athena.enums.workbench.MobileComponentCategoryEnum;
import com.drarenor.athena.enums.workbench.PCComponentCategoryEnum;
import com.drarenor.athena.enums.workbench.SubCategoryEnum;
import com.drarenor.athena.mappers.workbench.ComponentMapper;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchComponent;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchMenuItem;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchPortalContent;
import com.drarenor.athena.mongodb.repository.MongoMultiRepositoryDecorator;
import com.drarenor.athena.service.workbench.WorkbenchComponentService;
import com.drarenor.athena.utils.SnowFlake;
import com.drarenor.athena.utils.WorkbenchUtils;
import com.drarenor.athena.vo.workbench.CommonVO;
import com.drarenor.athena.vo.workbench.PageQueryVO;
import com.drarenor.athena.vo.workbench.QueryComponentsVO;
import com.drarenor.athena.vo.workbench.WorkbenchComponentVO;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.drarenor.athena.constant.workbench.WorkBenchConstant.ERROR_CODE;

@Service
public class WorkBenchComponentServiceImpl implements WorkbenchComponentService {


    /**
     * Used for saving entities, the detail lookup and the bulk insert of preset components.
     */
    @Autowired
    private MongoMultiRepositoryDecorator mongoMultiRepositoryDecorator;
    /**
     * Supplies the categories and subcategories that queryMenuComponents puts into its query.
     */
    @Autowired
    private WorkbenchMenuConfig workbenchMenuConfig;

    @Autowired
    private ComponentMongoDao componentMongoDao;
    @Autowired
    private ComponentMapper componentMapper;
    @Autowired
    private PortalContentMongoDao portalContentMongoDao;
    @Autowired
    private MenuItemMongoDao menuItemMongoDao;
    /**
     * Supplies the message text passed with every WorkbenchException thrown here.
     */
    @Autowired
    private WorkbenchUtils workbenchUtils;

    @Override
    public ResponseBody pageQuery(PageQueryComponentDTO pageQueryDTO) {
        // Filtering and paging are done by the DAO; this method only wraps the result with paging
        // info.
        PageQueryVO<List<WorkBenchComponent>> pageQueryVO = componentMongoDao.pageQuery(pageQueryDTO);
        PageInfo pageInfo = new PageInfo(pageQueryDTO.getPageNum(), pageQueryDTO.getPageSize(), 0L);
        // When the total is zero, an empty list is returned with total 0 instead of the DAO's
        // result list.
        if (pageQueryVO.getTotalResults() == 0) {
            return new ResponseBody(Lists.newArrayList(), pageInfo);
        }
        // Rebuilt so the page info carries the real total from the DAO.
        pageInfo = new PageInfo(pageQueryDTO.getPageNum(), pageQueryDTO.getPageSize(), pageQueryVO.getTotalResults());
        return new ResponseBody(pageQueryVO.getResults(), pageInfo);
    }

    @Override
    public CommonVO save(SaveComponentDTO componentDTO) {
        // Validation runs before mapping, so a rejected category or a failed name check throws
        // before anything is written.
        this.validateComponentDTO(componentDTO);
        WorkBenchComponent workBenchComponent = componentMapper.toWorkBenchComponent(componentDTO);
        //注入id
        String id = String.valueOf(SnowFlake.getInstance().newId());
        // The snowflake id is set after mapping, so any id the mapper carried over is replaced and
        // save always writes a new document.
        workBenchComponent.setId(id);
        mongoMultiRepositoryDecorator.workBenchSave(workBenchComponent);
        return new CommonVO(id, workBenchComponent.getName());
    }

    @Override
    public CommonVO update(SaveComponentDTO componentDTO) {
        this.validateComponentDTO(componentDTO);
        // The stored component is loaded first, and a missing id ends in a not-found exception
        // before any write.
        WorkBenchComponent workBenchComponent = componentMongoDao.queryComponentById(componentDTO.getId());
        if (null == workBenchComponent) {
            throw WorkbenchException.fail(ERROR_CODE, workbenchUtils.getMessage("未找到对应组件"));
        }
        //更新部分属性
        componentMapper.updateComponent(componentDTO, workBenchComponent);
        // The loaded entity is saved after the mapper copies DTO fields into it, so it keeps its
        // stored id and any field the mapper leaves untouched.
        mongoMultiRepositoryDecorator.workBenchSave(workBenchComponent);
        // The returned id and name come from the DTO, not from the saved entity.
        return new CommonVO(componentDTO.getId(), componentDTO.getName());
    }

    /**
     * 保存时，校验参数合法性
     */
    private void validateComponentDTO(SaveComponentDTO componentDTO) {
        //保存时，禁止创建PC部件下的预置部件与MOBILE部件下的预置部件
        if (ObjectUtil.equals(componentDTO.getClientType(), ClientTypeEnum.PC.getVal()) && ObjectUtil.notEqual(componentDTO.getCategory(), PCComponentCategoryEnum.ISV_LOW_CODE_COMPONENTS.getVal())) {
            // A PC component may only use the ISV low-code category; any other PC category is
            // rejected here.
            throw WorkbenchException.fail(ERROR_CODE, workbenchUtils.getMessage("禁止创建该类型的自定义部件"));
        }
        // A mobile component may only use the H5 link category. A client type matching neither PC
        // nor mobile, including null, passes both checks and goes straight to the name check.
        if (ObjectUtil.equals(componentDTO.getClientType(), ClientTypeEnum.MOBILE.getVal()) && ObjectUtil.notEqual(componentDTO.getCategory(), MobileComponentCategoryEnum.H5_LINK.getCategory())) {
            throw WorkbenchException.fail(ERROR_CODE, workbenchUtils.getMessage("禁止创建该类型的自定义部件"));
        }
        //校验部件名称
        componentMongoDao.validateName(componentDTO);
    }

    @Override
    public WorkBenchComponent detail(String id) {
        // Null, empty and whitespace-only ids are rejected before any lookup.
        if (StrUtil.isBlank(id)) {
            throw WorkbenchException.fail(ERROR_CODE, workbenchUtils.getMessage("查询参数为空"));
        }
        // Read through the decorator rather than the component DAO used elsewhere.
        WorkBenchComponent workBenchComponent = mongoMultiRepositoryDecorator.findById(id, WorkBenchComponent.class);
        if (null == workBenchComponent) {
            throw WorkbenchException.fail(ERROR_CODE, workbenchUtils.getMessage("未找到对应组件"));
        }
        return workBenchComponent;
    }

    @Override
    public List<CommonVO> batchDelete(List<String> ids) {
        // A null or empty id list is rejected before any DAO call.
        if (CollectionUtils.isEmpty(ids)) {
            throw WorkbenchException.fail(ERROR_CODE, workbenchUtils.getMessage("查询参数为空"));
        }
        List<String> failDeleteIds = new ArrayList<>();
        // Portal content whose content id is one of the requested ids marks that component as
        // referenced.
        List<WorkBenchPortalContent> relatedPortals = portalContentMongoDao.queryPortalContentByContentId(ids);
        //PortalContent被关联
        if (CollectionUtils.isNotEmpty(relatedPortals)) {
            failDeleteIds.addAll(relatedPortals.stream().map(WorkBenchPortalContent::getContentId).collect(Collectors.toList()));
        }
        //MenuItemSubId(componentId)被关联
        List<WorkBenchMenuItem> relatedMenuItems = menuItemMongoDao.getMenuItemByMenuItemSubIdRelatedComponent(ids);
        // Menu items whose sub id matches a requested id also mark that component as referenced.
        if (CollectionUtils.isNotEmpty(relatedMenuItems)) {
            failDeleteIds.addAll(relatedMenuItems.stream().map(WorkBenchMenuItem::getMenuItemSubId).collect(Collectors.toList()));
        }
        // Duplicates are removed because one id can be referenced by several portals and menu
        // items at once.
        List<String> finalFailDeleteIds = CollUtil.distinct(failDeleteIds);
        // Deletion is partial: unreferenced ids are removed even when others are blocked. Example:
        // ids [A, B, C], with A in a portal and a menu item and C in a menu item, gives blocked
        // [A, C] and deletes only [B].
        List<String> deleteIds = ids.stream().filter(e -> !finalFailDeleteIds.contains(e)).collect(Collectors.toList());
        // deleteIds is empty when every requested id is referenced.
        componentMongoDao.deleteByIds(deleteIds);
        if (CollectionUtils.isNotEmpty(finalFailDeleteIds)) {
            // Runs after the delete, so the exception can name the blocked components while the
            // others are already gone.
            List<WorkBenchComponent> workBenchComponents = componentMongoDao.queryComponentById(finalFailDeleteIds);
            List<CommonVO> commonVOList = componentMapper.toCommonVOList(workBenchComponents);
            throw WorkbenchException.fail(ERROR_CODE, workbenchUtils.getMessage("以下部件已被关联，无法删除"), commonVOList);
        }
        // Reached only when no id was blocked.
        return Lists.newArrayList();
    }

    @Override
    public QueryComponentsVO queryComponents(QueryComponentsDTO queryComponentsDTO) {
        // A null query is rejected; any other field may still be empty.
        if (null == queryComponentsDTO) {
            throw WorkbenchException.fail(ERROR_CODE, workbenchUtils.getMessage("查询参数为空"));
        }
        List<WorkBenchComponent> preComponents;
        // PC branch. An empty subcategory list is replaced with every subcategory, which changes
        // the caller's DTO.
        if (ObjectUtil.equals(queryComponentsDTO.getClientType(), ClientTypeEnum.PC.getVal())) {
            if (CollectionUtils.isEmpty(queryComponentsDTO.getSubCategories())) {
                queryComponentsDTO.setSubCategories(SubCategoryEnum.getAllSubCategory());
            }
            // After the fetch, presets in the third-party reporting and third-party to-do
            // subcategories are dropped, and the rest are sorted by subcategory in ascending
            // order.
            preComponents = componentMongoDao.queryPreComponentBySubcategories(queryComponentsDTO);
            //预置部件返回时，子分类为 第三方报表、第三方待办 的过滤不要
            preComponents = preComponents.stream().filter(e -> ObjectUtil.notEqual(e.getSubCategory(), SubCategoryEnum.THIRD_PARTY_REPORTING.getVal()) && ObjectUtil.notEqual(e.getSubCategory(), SubCategoryEnum.THIRD_PARTY_TODO.getVal())).sorted(Comparator.comparing(WorkBenchComponent::getSubCategory)).collect(Collectors.toList());
        } else {
            // Any non-PC client type, null included, takes this branch. An empty subcategory list
            // defaults to the mobile preset categories.
            if (CollectionUtils.isEmpty(queryComponentsDTO.getSubCategories())) {
                queryComponentsDTO.setSubCategories(MobileComponentCategoryEnum.getPreCategoryList());
            }
            // For mobile, the subcategory list is passed as the category filter, with the flag set
            // to TRUE for presets.
            preComponents = componentMongoDao.queryComponentsByCategories(queryComponentsDTO, queryComponentsDTO.getSubCategories(), Boolean.TRUE);
        }
        List<WorkbenchComponentVO> finalPreComponents = componentMapper.toWorkbenchComponentVOs(preComponents);
        // Each preset view is tagged with the preset content type so the caller can tell the two
        // lists apart.
        finalPreComponents.forEach(e -> e.setContentType(ContentTypeEnum.PRE_COMPONENT.getVal()));
        List<WorkBenchComponent> customComponents;
        // For mobile, only requested categories that are also custom categories are kept, so any
        // preset categories in the request are ignored here.
        if (ObjectUtil.equals(queryComponentsDTO.getClientType(), ClientTypeEnum.MOBILE.getVal())) {
            //只筛选自定义部件的分类
            Collection<Integer> intersection = CollUtil.intersection(queryComponentsDTO.getCategories(), MobileComponentCategoryEnum.getCustomCategoryList());
            List<Integer> categories = ListUtil.toList(intersection);
            customComponents = componentMongoDao.queryComponentsByCategories(queryComponentsDTO, categories, Boolean.FALSE);
        } else {
            // For PC and any other client type, the requested categories are passed through
            // unfiltered, with the flag set to FALSE for custom components.
            customComponents = componentMongoDao.queryComponentsByCategories(queryComponentsDTO, queryComponentsDTO.getCategories(), Boolean.FALSE);
        }
        List<WorkbenchComponentVO> finalCustomComponents = componentMapper.toWorkbenchComponentVOs(customComponents);
        // Each custom view is tagged with the custom content type.
        finalCustomComponents.forEach(e -> e.setContentType(ContentTypeEnum.CUSTOM_COMPONENT.getVal()));
        return new QueryComponentsVO(finalPreComponents, finalCustomComponents);
    }

    @Override
    public QueryComponentsVO queryMenuComponents(String application) {
        // Blank application names are rejected.
        if (StrUtil.isBlank(application)) {
            throw WorkbenchException.fail(ERROR_CODE, workbenchUtils.getMessage("查询参数为空"));
        }
        // The client type is always PC, so the query follows the PC branch; if the configured
        // subcategory list is empty, it is widened to every subcategory.
        QueryComponentsDTO queryComponentsDTO = QueryComponentsDTO.builder().application(application).clientType(ClientTypeEnum.PC.getVal()).categories(workbenchMenuConfig.getCategories()).subCategories(workbenchMenuConfig.getSubCategories()).build();
        return queryComponents(queryComponentsDTO);
    }

    @Override
    public void initialisePCPreComponent() {
        //列表下标即子分类值
        List<String> zh_CN = Arrays.asList("待办", "三方报表", "新闻公告", "邮件", "常用", "收藏", "数智视图", "绩效", "作业工作台", "行事历", "三方待办", "轮播图");
        List<String> zh_TW = Arrays.asList("待辦", "三方報表", "新聞公告", "郵件", "常用", "收藏", "數智視圖", "績效", "作業工作台", "行事曆", "三方待辦", "輪播圖");
        List<String> en_US = Arrays.asList("Pending", "Third-party Reports", "News & Announcements", "Email", "Frequently Used", "Favorites", "Smart Data Views", "Performance", "Workbench", "Calendar", "Third-party Tasks", "Carousel");
        List<WorkBenchComponent> list = new ArrayList<>();
        // Each subcategory value is used as an index into the three name lists, so every value
        // must lie between 0 and 11 or get throws.
        SubCategoryEnum.getAllSubCategory().forEach(e -> {
            // Subcategories 3 and 7 are skipped, so no preset is created for them.
            if (e != 3 && e != 7) {
                Map<String, MultiLanguageDTO<String>> lang = new HashMap<>();
                // The same language object is stored under both name and remark.
                MultiLanguageDTO<String> multiLanguageDTO = new MultiLanguageDTO<String>().setZh_CN(zh_CN.get(e)).setZh_TW(zh_TW.get(e)).setEn_US(en_US.get(e));
                lang.put("name", multiLanguageDTO);
                lang.put("remark", multiLanguageDTO);
                // The name comes from the enum description, not from the lists, and the category
                // is derived from the subcategory. Nothing here checks for existing presets, and
                // every call creates new ids.
                WorkBenchComponent build = WorkBenchComponent.builder()
                        .id(String.valueOf(SnowFlake.getInstance().newId()))
                        .name(SubCategoryEnum.getDesc(e))
                        .application("SYSTEM")
                        .tenantId("SYSTEM")
                        .clientType(ClientTypeEnum.PC.getVal())
                        .category(SubCategoryEnum.getCategory(e))
                        .subCategory(e)
                        .lang(lang).build();
                list.add(build);
            }
        });
        // All presets are written in one bulk insert after the loop.
        mongoMultiRepositoryDecorator.insertAll(list);
    }

    @Override
    public void initialiseMobilePreComponent() {
        // These lists hold ten entries, indexed by the adjusted category value computed below.
        List<String> zh_CN = Arrays.asList("金刚区", "任务组件", "项目追踪组件", "轮播图", "公告", "标题", "分割线", "三方待办", "图片", "业务入口");
        List<String> zh_TW = Arrays.asList("金剛區", "任務組件", "項目追蹤組件", "輪播圖", "公告", "標題", "分割線", "三方待辦", "圖片", "業務入口");
        List<String> en_US = Arrays.asList("Diamond Zone", "Task Component", "Project Tracking Component", "Carousel", "Announcement", "Title", "Divider", "Third-party To-do", "Image", "Business Entry");
        List<WorkBenchComponent> list = new ArrayList<>();
        MobileComponentCategoryEnum.getPreCategoryList().forEach(e -> {
            //列表中没有分类4，之后的分类下标前移一位
            int index = e;
            // Categories 4 and above read one position earlier: category 5 reads index 4, while
            // category 2 reads index 2.
            if (e >= 4) {
                index -= 1;
            }
            Map<String, MultiLanguageDTO<String>> lang = new HashMap<>();
            MultiLanguageDTO<String> multiLanguageDTO = new MultiLanguageDTO<String>().setZh_CN(zh_CN.get(index)).setZh_TW(zh_TW.get(index)).setEn_US(en_US.get(index));
            lang.put("name", multiLanguageDTO);
            lang.put("remark", multiLanguageDTO);
            // The name is the zh_CN entry, no subcategory is set, and each preset gets a fresh
            // snowflake id.
            WorkBenchComponent build = WorkBenchComponent.builder()
                    .id(String.valueOf(SnowFlake.getInstance().newId()))
                    .name(zh_CN.get(index))
                    .application("SYSTEM")
                    .tenantId("SYSTEM")
                    .clientType(ClientTypeEnum.MOBILE.getVal())
                    .category(e)
                    .lang(lang).build();
            list.add(build);
        });
        // All mobile presets are written in one bulk insert after the loop.
        mongoMultiRepositoryDecorator.insertAll(list);
    }

}
