/*
 * Each public method regenerates a whole DSL and returns one part of it. Lists and layouts come
 * from DslHelper.generatePageDsl or generateDetailDsl, and submit actions from the page design
 * service's generateDslAction4QueryPlanV2. A throwaway PageDesign from pageDesign() carries the
 * category, application and model identity into those builders. No state is kept between calls
 * beyond the injected beans, so fetching both the operations and the layout of one page builds its
 * DSL twice.
 */
package com.drarenor.athena.service.dataEntry;

import cn.hutool.core.collection.CollUtil;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.BaseFieldInfo;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.FieldInfo;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.service.pagedesign.impl.DapPageDesignServiceImpl;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * The parts of the page elements generated for a new page design (grid settings, operations, submit actions
 * and layout of its list, detail and index pages), built by the DSL helper from the page design model.
 */
@Service
public class PageDesignElementService {

    /**
     * Page kinds given to generateDslAction4QueryPlanV2: browse for list submit actions and edit
     * for detail submit actions. DOUBLE_DOCUMENT is the category forced on detail submit actions.
     */
    private static final String BROWSE_PAGE = "browse-page";
    private static final String EDIT_PAGE = "edit-page";
    private static final String DOUBLE_DOCUMENT = "DOUBLE-DOCUMENT";

    @Autowired
    private DslHelper dslHelper;

    @Lazy
    @Autowired
    private DapPageDesignServiceImpl dapPageDesignService;

    /**
     * The query panel settings of a list data source, without search fields.
     */
    public List<Map<String, Object>> getGridSettings(String dataSourceName) {
        // Returns a new one-element list on each call, e.g. "orders" gives [{gridSchema: "orders",
        // search: []}]. The search list is empty and mutable.
        Map<String, Object> gridSetting = new HashMap<>();
        gridSetting.put("gridSchema", dataSourceName);
        gridSetting.put("search", new ArrayList<>());
        List<Map<String, Object>> gridSettings = new ArrayList<>();
        gridSettings.add(gridSetting);
        return gridSettings;
    }

    public List<Object> getPageOperations(String dataSourceName, PageDesignModel pageDesignModel, String application,
                                          String category, Map<String, String> apiMap, String pageDesignCode) {
        // Builds the list page DSL with no navigate model and with the application argument rather
        // than the model's own application, then returns its operations.
        return pageDsl(category, pageDesignModel, null, application).getOperations();
    }

    /**
     * The submit actions of the list page of a data source, as the page design service builds them for the category.
     */
    public List<TmAction> getPageSubmitActions(String dataSourceName, String category, Map<String, String> apiMap,
                                               PageDesignModel pageDesignModel, boolean manageStatusFlag) {
        // The model must be non-null, and its own application is used. The list actions come from
        // the page DSL of the browse-page result.
        PageDesign pageDesign = pageDesign(category, pageDesignModel, pageDesignModel.getApplication());
        return dapPageDesignService.generateDslAction4QueryPlanV2(pageDesign, pageDesignModel, BROWSE_PAGE, dataSourceName)
                .getPageDsl().getSubmitActions();
    }

    public List<AbstractComponent> getPageDslLayout(String dataSourceName, TmQueryAction tmQueryAction, Map<String, String> apiMap,
                                                    PageDesignModel pageDesignModel, PageDesignModel navigateModel,
                                                    List<DataView> dataViewQuerys, String category) {
        // The map starts empty so the generator gets a map, not null, when no data view matches;
        // pageDsl passes null instead.
        Map<String, FieldInfo> queryPlanShowFieldMap = new HashMap<>();
        // Picks the first view whose code equals dataSourceName. A null list gives no view, and a
        // non-empty list needs a non-null dataSourceName.
        DataView dataView = dataViewQuerys == null ? null
                : dataViewQuerys.stream().filter(view -> dataSourceName.equals(view.getCode())).findFirst().orElse(null);
        // A data source named after a data view shows the view's fields, keyed by full path (the first of a path kept).
        if (dataView != null && dataView.getViewShowFields() != null && CollUtil.isNotEmpty(dataView.getViewShowFields().getField())) {
            queryPlanShowFieldMap = dataView.getViewShowFields().getField().stream().collect(Collectors.toMap(
                    BaseFieldInfo::getDapFullPath, Function.identity(), (existing, replacement) -> existing));
        }
        // Returns the layout of a freshly generated page DSL that uses the model's service code,
        // model type and application, with an empty list as the fourth argument.
        return dslHelper.generatePageDsl(pageDesignModel.getServiceCode(), category, pageDesignModel.getModel(), new ArrayList<>(),
                navigateModel, pageDesignModel.getModelType(), pageDesignModel.getApplication(), pageDesignModel,
                queryPlanShowFieldMap).getLayout();
    }

    public List<Object> getPageDetailOperations(String detailDataSourceName, PageDesignModel pageDesignModel, String category,
                                                Map<String, String> apiMap, String application, String businessCode) {
        // Builds the detail DSL without a navigate model; only the layout variant below passes
        // one.
        return detailDsl(category, pageDesignModel, null, application).getOperations();
    }

    /**
     * The submit actions of a detail page; detail pages belong to double document designs, whose actions these are.
     */
    public List<TmAction> getPageDetailSubmitActions(String detailDataSourceName, Map<String, String> apiMap,
                                                     PageDesignModel pageDesignModel) {
        // The category is always DOUBLE_DOCUMENT, whatever the page's own category. The actions
        // are taken from the detail DSL of the edit-page result.
        PageDesign pageDesign = pageDesign(DOUBLE_DOCUMENT, pageDesignModel, pageDesignModel.getApplication());
        return dapPageDesignService.generateDslAction4QueryPlanV2(pageDesign, pageDesignModel, EDIT_PAGE, detailDataSourceName)
                .getDetailDsl().getSubmitActions();
    }

    public List<AbstractComponent> getPageDetailDslLayout(String detailDataSourceName, Map<String, String> apiMap,
                                                          PageDesignModel pageDesignModel, PageDesignModel navigateModel,
                                                          String category, String application) {
        // Builds the same detail DSL as the operations call, but with navigateModel, for the given
        // application.
        return detailDsl(category, pageDesignModel, navigateModel, application).getLayout();
    }

    /**
     * One data view entry per page data source of the index page, each opening its view in the given outlet.
     */
    public List<AbstractComponent> getPageDslIndexLayout(PageUIElement pageUIElement, List<String> pageDataSourceNames,
                                                         Map<String, TmQueryAction> pageDataSources, PageDesignModel pageDesignModel,
                                                         List<DataView> dataViewQueries, String indexDataSourceKey) {
        List<AbstractComponent> layout = new ArrayList<>();
        // Null names give an empty layout. When names are present, pageDataSources must be
        // non-null.
        if (pageDataSourceNames == null) {
            return layout;
        }
        for (String dataSourceName : pageDataSourceNames) {
            // Names absent from the map, or whose action has no data view query, are skipped. For
            // example, names [a, b] where only a carries a query give one entry.
            TmQueryAction tmQueryAction = pageDataSources.get(dataSourceName);
            if (tmQueryAction != null && tmQueryAction.getDataViewQuery() != null) {
                // Entries keep the order of pageDataSourceNames. The activity id and page code
                // come from the given element.
                layout.add(dslHelper.generateIndexGroup(pageDesignModel.getModel(), false, null, null, null, tmQueryAction,
                        indexDataSourceKey, pageUIElement.getActivityId(), pageUIElement.getPageCode()));
            }
        }
        return layout;
    }

    /**
     * Passes null as the show-field map, where getPageDslLayout passes a map.
     */
    private Dsl pageDsl(String category, PageDesignModel pageDesignModel, PageDesignModel navigateModel, String application) {
        return dslHelper.generatePageDsl(pageDesignModel.getServiceCode(), category, pageDesignModel.getModel(), new ArrayList<>(),
                navigateModel, pageDesignModel.getModelType(), application, pageDesignModel, null);
    }

    private Dsl detailDsl(String category, PageDesignModel pageDesignModel, PageDesignModel navigateModel, String application) {
        // The detail builder also receives a PageDesign made from the same category and
        // application.
        return dslHelper.generateDetailDsl(pageDesignModel.getServiceCode(), category, pageDesignModel.getModel(), new ArrayList<>(),
                navigateModel, pageDesign(category, pageDesignModel, application));
    }

    /**
     * The page design being generated, as far as the DSL builders read it.
     */
    private static PageDesign pageDesign(String category, PageDesignModel pageDesignModel, String application) {
        // Creates a new object on each call and fills only the five fields below. A null model
        // throws a NullPointerException at getCode.
        PageDesign pageDesign = new PageDesign();
        pageDesign.setType(category);
        pageDesign.setApplication(application);
        pageDesign.setSimpleModelCode(pageDesignModel.getCode());
        pageDesign.setServiceCode(pageDesignModel.getServiceCode());
        pageDesign.setModelType(pageDesignModel.getModelType());
        return pageDesign;
    }
}
