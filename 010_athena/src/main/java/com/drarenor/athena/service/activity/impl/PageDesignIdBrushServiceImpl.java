/*
 * Rewrites stored page designs in the MongoDB "pageDesign" collection in two separate passes: one
 * gives DSL components fresh random UUID ids, the other rewrites field paths taken from the page's
 * data model. Both entry points pick designs the same way: by a single code if one is given, else
 * by a list of applications, else one application at a time over every name the mapper returns.
 * The id pass walks the component trees of both the page DSL and the detail DSL, including untyped
 * map groups and grid column definitions, which it re-parses into GirdColumnDef objects. The path
 * pass handles only model-driven designs: it flattens the model tree into a lookup from model name
 * and field id to dotted path, then patches only the detail DSL. Each changed design is upserted
 * back by its code, and a failure on one design is logged without stopping the others.
 */
package com.drarenor.athena.service.activity.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.dsl.component.GirdColumnDef;
import com.drarenor.athena.domain.dsl.component.dsldetail.DslLayoutTab;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutContent;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutFooter;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutHeader;
import com.drarenor.athena.domain.dsl.component.dsldetail.LayoutSider;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.mysql.repository.ModelAssignmentMapper;
import com.drarenor.athena.service.activity.PageDesignIdBrushService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 刷新页面设计的组件id与path
 */
@Slf4j
@Service
public class PageDesignIdBrushServiceImpl implements PageDesignIdBrushService {

    /**
     * Reads page designs from the "pageDesign" collection and upserts them back there, matched on
     * code.
     */
    @Autowired
    protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;

    /**
     * Supplies the application names that are walked when neither a code nor an application list
     * is given.
     */
    @Autowired
    private ModelAssignmentMapper modelAssignmentMapper;

    /**
     * Loads the data model that a model-driven page design is built on, by simple model code and
     * service code.
     */
    @Autowired
    private PageDesignModelDao pageDesignModelDao;

    /**
     * A non-blank "code" takes priority over "applicationList": when both are given, only the code
     * is used to select designs.
     */
    @Override
    public void brushPageDesignId(JSONObject param) {

        Criteria criteria = new Criteria();
        List<PageDesign> pageDesignList = new ArrayList<>();

        if (StringUtils.isNotBlank(param.getString("code"))){
            //按照code刷id
            criteria= Criteria.where("code").is(param.getString("code"));
            Query query = new Query(criteria);
            pageDesignList = mongoUserRepositoryDecorator.find("pageDesign", query, PageDesign.class);
        }else {
            //按照应用刷,空的话刷所有应用
            if (CollectionUtils.isEmpty(param.getJSONArray("applicationList"))) {
                // With no applications listed, designs are fetched and processed one application
                // at a time. An application that has no designs makes processPageDesigns log its
                // not-found error.
                List<String> applications = modelAssignmentMapper.selectApplications();
                for (String application : applications) {
                    Criteria criteria1 = Criteria.where("application").is(application);
                    Query query = new Query(criteria1);
                    List<PageDesign> pageDesigns = mongoUserRepositoryDecorator.find("pageDesign", query, PageDesign.class);
                    processPageDesigns(pageDesigns);
                }
                // Returning here skips the final call, which would otherwise run on the
                // still-empty list and log a not-found error.
                return;
            }else {
                // Matches every design whose application equals any value in the JSON array.
                criteria = Criteria.where("application").in(param.getJSONArray("applicationList"));
                Query query = new Query(criteria);
                pageDesignList = mongoUserRepositoryDecorator.find("pageDesign", query, PageDesign.class);

            }

        }

        processPageDesigns(pageDesignList);
    }

    /**
     * Selects designs by the same rules as brushPageDesignId, but each selection goes through the
     * path rewrite instead of the id rewrite.
     */
    @Override
    public void brushPageDesignPath(JSONObject param) {
        List<PageDesign> pageDesignList = new ArrayList<>();

        if (StringUtils.isNotBlank(param.getString("code"))){
            //按照code刷path
            Criteria criteria = Criteria.where("code").is(param.getString("code"));
            Query query = new Query(criteria);
             pageDesignList = mongoUserRepositoryDecorator.find("pageDesign", query, PageDesign.class);
        }else {
            //按照应用刷,空的话刷所有应用
            if (CollectionUtils.isEmpty(param.getJSONArray("applicationList"))) {
                List<String> applications = modelAssignmentMapper.selectApplications();
                for (String application : applications) {
                    Criteria criteria1 = Criteria.where("application").is(application);
                    Query query = new Query(criteria1);
                    List<PageDesign> pageDesigns = mongoUserRepositoryDecorator.find("pageDesign", query, PageDesign.class);
                    processPageDesignPath(pageDesigns);
                }
                // Returns here for the same reason as the id pass: the empty pageDesignList must
                // not reach processPageDesignPath.
                return;
            }else {
                Criteria criteria = Criteria.where("application").in(param.getJSONArray("applicationList"));
                Query query = new Query(criteria);
                pageDesignList = mongoUserRepositoryDecorator.find("pageDesign", query, PageDesign.class);
            }
        }
        processPageDesignPath(pageDesignList);
    }

    /**
     * Designs whose source type is not MODEL_DRIVEN, and designs whose model cannot be found, are
     * skipped and not saved. Only designs that are rewritten without an exception are upserted.
     */
    private  void processPageDesignPath(List<PageDesign> pageDesigns) {
        if (CollectionUtils.isEmpty(pageDesigns)){
            log.error("没查到数据");
            return;
        }
        for (PageDesign pageDesign : pageDesigns){
            if (!StringUtils.equals(pageDesign.getSourceType(),"MODEL_DRIVEN")){
                continue;
            }
            String serviceCode = pageDesign.getServiceCode();
            String modelCode = pageDesign.getSimpleModelCode();
            PageDesignModel pageDesignModel = pageDesignModelDao.queryModelByCodeNoNeedGroup(modelCode,serviceCode);
            if (Objects.isNull(pageDesignModel)){
                continue;
            }
            Map<String,String> pathMap = new HashMap<>();
            // The model's code seeds the path, so fields of the root model map to the bare code
            // and nested fields map to code.child.grandchild.
            getPathMap(pageDesignModel.getModel(),pathMap,pageDesignModel.getCode());
            //处理dsl
            try {
                // Only the detail DSL is rewritten and saved here; the page DSL keeps its existing
                // paths.
                Dsl detailDsl = pageDesign.getDetailDsl();
                dslPathProcess(detailDsl,pathMap);
                pageDesign.setDetailDsl(detailDsl);
                //落库
                mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())),pageDesign,PageDesign.class);
            }catch (Exception e){
                // An exception, such as a ClassCastException from a non-string path or schema
                // value in the casts below, is logged with its stack trace and leaves this design
                // unsaved.
                log.error("{}:brush path error",pageDesign.getCode(),e);
            }

        }
    }

    /**
     * Fills pathMap with keys of the form modelName-fieldId, each pointing to the dotted path of
     * the model that owns the field. Example: a root model named order with code ORD and field f1,
     * plus a child named item with field f2, gives order-f1 -> ORD and item-f2 -> ORD.item. A
     * later model with the same name and field id overwrites the earlier entry.
     */
    private void getPathMap(Model model, Map<String, String> pathMap, String path) {
        List<ModelField> fields = model.getFields();
        for (ModelField field : fields){
            pathMap.put(model.getName()+"-"+field.getFieldId(),path);
        }
        if (CollectionUtils.isEmpty(model.getChildren())){
            return;
        }
        for (Model sub : model.getChildren()){
            // Each level appends the child's name, never its code, so only the root segment comes
            // from the model code.
            String newPath = path+"."+sub.getName();
            getPathMap(sub,pathMap,newPath);
        }
    }

    /**
     * For each top-level layout component, visits the groups of its tabs, its own group and its
     * content group. Header, footer and sider groups and the component's own columnDefs are not
     * visited by this pass.
     */
    private void dslPathProcess(Dsl detailDsl, Map<String, String> pathMap) {
        if ( Objects.isNull(detailDsl)){
            return;
        }
        List<AbstractComponent> layout = detailDsl.getLayout();
        if (CollectionUtils.isEmpty(layout)){
            return;
        }
        for (AbstractComponent abstractComponent : layout){
            List<DslLayoutTab> tabs = abstractComponent.getTabs();
            if (!CollectionUtils.isEmpty(tabs)){
                for (DslLayoutTab tab : tabs){
                    List<Map<String, Object>> groups = tab.getGroup();
                    if (!CollectionUtils.isEmpty(groups)){
                        processGroupPath(groups,pathMap);
                    }
                }
            }
            List<Map<String, Object>> group = abstractComponent.getGroup();
            if (!CollectionUtils.isEmpty(group)){
                processGroupPath(group,pathMap);
            }
            if (Objects.nonNull(abstractComponent.getContent())){
                LayoutContent content = abstractComponent.getContent();
                List<Map<String,Object>> group1 = content.getGroup();
                // The content group is passed without an empty check because processGroupPath
                // returns early on an empty or null list.
                processGroupPath(group1,pathMap);
            }

        }
    }

    private void processAbstractComponentPath(AbstractComponent abstractComponent, Map<String, String> pathMap) {
        List<Map<String,Object>> groupList = abstractComponent.getGroup();
        if (CollectionUtils.isEmpty(groupList)){
            return;
        }
        processGroupPath(groupList,pathMap);
    }

    /**
     * A map's path is replaced only when both path and schema are non-empty strings and
     * path-schema is a key in pathMap; otherwise it is kept. Example: path item with schema f2
     * looks up item-f2 and becomes ORD.item. The maps are changed in place, so the caller's Dsl
     * object carries the changes.
     */
    private void processGroupPath(List<Map<String, Object>> groupList, Map<String, String> pathMap) {
        if (CollectionUtils.isEmpty(groupList)){
            return;
        }
        for (Map<String, Object> group :groupList){
            if (!StringUtils.isEmpty((String)group.get("path"))&&!StringUtils.isEmpty((String) group.get("schema"))){
                String nPath = pathMap.get(group.get("path")+"-"+group.get("schema"));
                if (!StringUtils.isEmpty(nPath)){
                    group.put("path",nPath);
                }
            }
            // Nested groups are rewritten recursively with the same rules.
            List<Map<String, Object>> group1 = (List<Map<String, Object>>) group.get("group");
            if (!CollectionUtils.isEmpty(group1)){
                processGroupPath(group1,pathMap);
            }
            //columns
            List<Map<String, Object>> columns = (List<Map<String, Object>>) group.get("columns");
            // Columns are rewritten in place with the same lookup but are not recursed into, so
            // groups nested inside a column are left as they are.
            if (!CollectionUtils.isEmpty(columns)){
                for (Map<String, Object> column : columns){
                    if (!StringUtils.isEmpty((String)column.get("path"))&&!StringUtils.isEmpty((String) column.get("schema"))){
                        String nPath = pathMap.get(column.get("path")+"-"+column.get("schema"));
                        if (!StringUtils.isEmpty(nPath)){
                            column.put("path",nPath);
                        }
                    }
                }
            }

            // Tab maps themselves get no path; only the group list inside each tab is rewritten.
            List<Map<String, Object>> tabs = (List<Map<String, Object>>) group.get("tabs");
            if (!CollectionUtils.isEmpty(tabs)){
                for (Map<String, Object> tab : tabs){
                    List<Map<String,Object>> groups = (List<Map<String,Object>>)tab.get("group");
                    if (!CollectionUtils.isEmpty(groups)){
                        processGroupPath(groups,pathMap);
                    }
                }
            }

            // Grid column definitions also update their own path, which the shared lookup below
            // does not do.
            List<Map<String, Object>> columnDefs = (List<Map<String, Object>>) group.get("columnDefs");
            if (!CollectionUtils.isEmpty(columnDefs)){
                processColumnDefsPath(columnDefs,pathMap);
            }

        }

    }

    /**
     * Each column with a matching path-schema key gets the new path, and its def takes the same
     * path. With several matching columns, the def ends up with the last one's path.
     */
    private void processColumnDefsPath(List<Map<String, Object>> columnDefs, Map<String, String> pathMap) {
        for (Map<String, Object> def : columnDefs){
            List<Map<String, Object>> columns = (List<Map<String, Object>>) def.get("columns");
            if (!CollectionUtils.isEmpty(columns)){
                for (Map<String, Object> column : columns){
                    if (!StringUtils.isEmpty((String)column.get("path"))&&!StringUtils.isEmpty((String) column.get("schema"))){
                        String nPath = pathMap.get(column.get("path")+"-"+column.get("schema"));
                        if (!StringUtils.isEmpty(nPath)){
                            column.put("path",nPath);
                            def.put("path",nPath);
                        }
                    }
                }
            }
        }
    }


    /**
     * Regenerates ids in both the page DSL and the detail DSL, then saves once per design. On an
     * exception, only the design code is logged and that design is not saved.
     */
    private void processPageDesigns(List<PageDesign> pageDesigns) {
        if (CollectionUtils.isEmpty(pageDesigns)){
            log.error("没查到数据");
            return;
        }
        for (PageDesign pageDesign : pageDesigns){
            //处理dsl
           try{
               Dsl pageDsl = pageDesign.getPageDsl();
               Dsl detailDsl = pageDesign.getDetailDsl();
               dslProcess(pageDsl);
               dslProcess(detailDsl);
               //落库
               mongoUserRepositoryDecorator.upsert(new Query(Criteria.where("code").is(pageDesign.getCode())),pageDesign,PageDesign.class);
               log.info("{}:刷新成功",pageDesign.getCode());
           }catch (Exception e){
               log.error("{}:刷新失败",pageDesign.getCode());
           }
        }
    }

    /**
     * A null DSL or an empty layout leaves the design's ids untouched, but the design is still
     * upserted by the caller.
     */
    private void dslProcess(Dsl dsl) {
        if (Objects.isNull(dsl)){
            return;
        }
        List<AbstractComponent> layout = dsl.getLayout();
        if (CollectionUtils.isEmpty(layout)){
            return;
        }
        for (AbstractComponent abstractComponent : layout){
            processAbstractComponent(abstractComponent);
        }
    }

    /**
     * Only a component with a non-empty type gets a new random UUID id, but its header, footer,
     * sider, content, own group, tab groups and column defs are walked either way.
     */
    private void processAbstractComponent(AbstractComponent abstractComponent) {
        if (Objects.isNull(abstractComponent)){
            return;
        }
        if(!StringUtils.isEmpty(abstractComponent.getType())){
            abstractComponent.setId(UUID.randomUUID().toString());
        }
        LayoutHeader header = abstractComponent.getHeader();
        if (Objects.nonNull(header)){
            List<Map<String,Object>> group = header.getGroup();
            if (!CollectionUtils.isEmpty(group)){
                processGroup(group);
            }
        }
        LayoutFooter footer = abstractComponent.getFooter();
        if (Objects.nonNull(footer)){
            List<Map<String,Object>> group = footer.getGroup();
            if (!CollectionUtils.isEmpty(group)){
                processGroup(group);
            }
        }
        LayoutSider sider = abstractComponent.getSider();
        if (Objects.nonNull(sider)){
            List<Map<String,Object>> group = sider.getGroup();
            if (!CollectionUtils.isEmpty(group)){
                processGroup(group);
            }
        }
        LayoutContent content = abstractComponent.getContent();
        if (Objects.nonNull(content)){
            List<Map<String,Object>> group = content.getGroup();
            if (!CollectionUtils.isEmpty(group)){
                processGroup(group);
            }
        }
        List<Map<String,Object>> group = abstractComponent.getGroup();
        if (!CollectionUtils.isEmpty(group)){
            processGroup(group);
        }
        List<DslLayoutTab> tabs = abstractComponent.getTabs();
        if (!CollectionUtils.isEmpty(tabs)){
            for (DslLayoutTab tab : tabs){
                List<Map<String, Object>> group1 = tab.getGroup();
                if (!CollectionUtils.isEmpty(group1)){
                    processGroup(group1);
                }
            }
        }
        List<GirdColumnDef> columnDefs = abstractComponent.getColumnDefs();
        if (!CollectionUtils.isEmpty(columnDefs)){
            // processColumnDefs returns new GirdColumnDef copies, so the component's list must be
            // replaced for the new ids to be saved.
            List list = processColumnDefs(columnDefs);
            abstractComponent.setColumnDefs(list);
        }
    }

    /**
     * Takes a raw list because its elements may be GirdColumnDef objects or plain maps from an
     * untyped group. The fastjson round trip turns either kind into a new GirdColumnDef copy,
     * which gets an id when typed and has its column components walked by
     * processAbstractComponent.
     */
    private List processColumnDefs(List columnDefs){
        List list = new ArrayList();
        for (Object o : columnDefs) {
            GirdColumnDef girdColumnDef = JSONObject.parseObject(JSON.toJSONString(o), GirdColumnDef.class);
            if (!StringUtils.isEmpty(girdColumnDef.getType())){
                girdColumnDef.setId(UUID.randomUUID().toString());
            }
            List<AbstractComponent> columns = girdColumnDef.getColumns();
            if (!CollectionUtils.isEmpty(columns)){
                for (AbstractComponent column : columns){
                    processAbstractComponent(column);
                }
            }
            list.add(girdColumnDef);
        }
        return list;
    }

    /**
     * Walks untyped group maps depth-first, setting an "id" entry on each map, recursing into
     * nested "group" and "tabs" lists and replacing "columnDefs" with processed copies.
     * ObjectUtils.isNotEmpty skips null values and empty collections.
     */
    private void processGroup(List<Map<String, Object>> group) {
        for (Map<String,Object> map : group){
            if (!StringUtils.isEmpty(String.valueOf(map.get("type")))){
                map.put("id",UUID.randomUUID().toString());
            }
            Object g = map.get("group");
            if (ObjectUtils.isNotEmpty(g)){
                processGroup((List<Map<String, Object>>)g);
            }
            Object t = map.get("tabs");
            if (ObjectUtils.isNotEmpty(t)){
                // Tab maps are handled like group maps, so each tab gets an id and its own nested
                // group list is walked.
                processGroup((List<Map<String, Object>>)t);
            }
            Object c = map.get("columnDefs");
            if (ObjectUtils.isNotEmpty(c)){
                // The round trip turns whatever the map held into a plain list, which
                // processColumnDefs then converts element by element into GirdColumnDef objects
                // stored back under "columnDefs".
                List list = JSONObject.parseObject(JSON.toJSONString(c), List.class);
                List list1 = processColumnDefs(list);
                map.put("columnDefs",list1);
            }
        }
    }
}
