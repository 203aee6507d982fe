package com.drarenor.athena.service.pagedesign.impl;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.RandomUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.agiledata.utils.CodeGenerateUtil;
import com.drarenor.athena.base.BusinessException;
import com.drarenor.athena.constant.modelDriven.BusinessDirEnum;
import com.drarenor.athena.dao.mongodao.ApplicationMongoDao;
import com.drarenor.athena.dao.mongodao.PageDesignModelDao;
import com.drarenor.athena.dao.mongodao.PageUIElementDao;
import com.drarenor.athena.dao.mongodao.dataview.DataViewMongoDao;
import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.dsl.DslMobile;
import com.drarenor.athena.domain.dsl.TmQueryAction;
import com.drarenor.athena.domain.dsl.component.MobileDslComponent;
import com.drarenor.athena.domain.modeldesign.PageDesignModel;
import com.drarenor.athena.domain.modeldesign.dateview.DataView;
import com.drarenor.athena.domain.modeldesign.dateview.DataViewShowFieldMobile;
import com.drarenor.athena.domain.modeldesign.dateview.FieldInfoMobile;
import com.drarenor.athena.domain.modeldesign.dateview.MobileField;
import com.drarenor.athena.domain.pagedesign.PageDesign;
import com.drarenor.athena.domain.pagedesign.PageDesignDataSourceVO;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.domain.pagedesign.SubPage;
import com.drarenor.athena.enums.PageDesignAddTypeEnum;
import com.drarenor.athena.mongodb.domain.application.Application;
import com.drarenor.athena.mongodb.repository.MongoUserRepositoryDecorator;
import com.drarenor.athena.service.api.ApiService;
import com.drarenor.athena.service.pageDesigner.copySubPage.PageDesignSubPageHandler;
import com.drarenor.athena.service.pagedesign.PageDesignService;
import com.drarenor.athena.utils.SwitchDatabaseUtils;

import jakarta.annotation.Resource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class DapPageDesignServiceImpl implements PageDesignService {


	@Autowired
	private ApplicationMongoDao applicationMongoDao;
	@Autowired
	protected MongoUserRepositoryDecorator mongoUserRepositoryDecorator;
	@Autowired
	@Lazy
	private PageDesignModelDao pageDesignModelDao;
	@Resource
	private DataViewMongoDao dataViewMongoDao;
	@Autowired
	private ApiService apiService;
	@Autowired
	private PageUIElementDao pageUIElementDao;
	@Autowired
	private PageDesignSubPageHandler pageDesignSubPageHandler;

	@Override
	public PageDesignDataSourceVO queryDataSourcesByCode(String code) {
		// The $ne filter also matches documents that have no abandon field, so only designs
		// explicitly marked 1 are excluded. Returns null when nothing matches.
		Query query = new Query(Criteria.where("code").is(code).and("abandon").ne(1));
		PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
		if(Objects.isNull(pageDesign)){
			return null;
		}
		PageDesignDataSourceVO pageDesignDataSourceVO = new PageDesignDataSourceVO();
		// Index-type designs take their index source from pageDsl, their page sources from the
		// merged subpages, and their detail sources from detailDsl. Other designs read page and
		// detail sources straight from their DSLs.
		if(PageDesignAddTypeEnum.needIndexByType(pageDesign.getAddPageDesignType())){
			pageDesignDataSourceVO.setIndexDataSource(pageDesign.getPageDsl().getDataSources());
			pageDesignDataSourceVO.setIndexDataSourceName(pageDesign.getPageDsl().getDataSourceName());

			List<SubPage> subPages = pageDesignSubPageHandler.querySubpageList(pageDesign.getCode());
			Map<String, TmQueryAction> dataSourceMap = new HashMap<>();
			if (!CollectionUtil.isEmpty(subPages)){
				subPages.forEach(subPage ->{
					// Later subpages overwrite earlier ones when data source names repeat. With no
					// subpages, the page data sources and their names stay unset.
					dataSourceMap.putAll(subPage.getDataSources());
				});
				pageDesignDataSourceVO.setPageDataSources(dataSourceMap);
				pageDesignDataSourceVO.setPageDataSourceNames(new ArrayList<>(dataSourceMap.keySet()));
			}

			pageDesignDataSourceVO.setDetailDataSources(pageDesign.getDetailDsl().getDataSources());
			pageDesignDataSourceVO.setDetailDataSourceNames(pageDesign.getDetailDsl().getDataSourceNames());
		}else{
			pageDesignDataSourceVO.setPageDataSources(pageDesign.getPageDsl().getDataSources());
			pageDesignDataSourceVO.setPageDataSourceNames(pageDesign.getPageDsl().getDataSourceNames());
			pageDesignDataSourceVO.setDetailDataSources(pageDesign.getDetailDsl().getDataSources());
			pageDesignDataSourceVO.setDetailDataSourceNames(pageDesign.getDetailDsl().getDataSourceNames());
		}
		return pageDesignDataSourceVO;
	}

	@Override
	public PageDesign queryByCode(String code, String type) {
		Query query = new Query(Criteria.where("code").is(code).and("abandon").ne(1));
		PageDesign pageDesign = mongoUserRepositoryDecorator.findOne(query, "pageDesign", PageDesign.class);
		if(Objects.isNull(pageDesign)){
			return null;
		}
		// Designs flagged as coming from a business are returned as stored, without enable-page
		// handling or query-plan generation.
		if(pageDesign.getComeFromBusinessFlag()){
			return pageDesign;
		}

		this.dealEnablePage(pageDesign);

		// Query-plan generation happens only for MODEL_DRIVEN designs requested as "dsl" or as one
		// of the three data-entry directory types. Any other type returns the design after
		// enable-page handling.
		if (StringUtils.equals("MODEL_DRIVEN",pageDesign.getSourceType()) && (StringUtils.equals("dsl",type)
				|| BusinessDirEnum.DATA_ENTRY_DESIGN.getType().equals(type) || BusinessDirEnum.DATA_ENTRY_BROWSE.getType().equals(type) || BusinessDirEnum.DATA_ENTRY_EDIT.getType().equals(type))) {
			PageDesignModel pageDesignModel = null;
			if (StringUtils.equals("api",pageDesign.getWorkType())){
				pageDesignModel = apiService.createApiToPageDesignModel(pageDesign.getActionId());
			}else {

				String simpleModelCode = pageDesign.getSimpleModelCode();
				String serviceCode = pageDesign.getServiceCode();
				String applicationCode = pageDesign.getApplication();

				Application application = applicationMongoDao.selectByCode(applicationCode);
				if(null != application && Boolean.TRUE.equals(application.getIndividual()) && StringUtils.isNotBlank(application.getIndividualComeFromBranch()) ){
					// For an individual application derived from a branch, the model lookup runs
					// with the branch database switched in on the outside and the standard
					// database on the inside; every other application queries the standard
					// database only.
					pageDesignModel = SwitchDatabaseUtils.switchBranchDatabase(application.getIndividualComeFromBranch(),()-> SwitchDatabaseUtils.switchStandardDatabase(() -> pageDesignModelDao.queryModelByCodeNoNeedGroup(simpleModelCode, serviceCode)));
				}
				else{
					pageDesignModel = SwitchDatabaseUtils.switchStandardDatabase(() -> pageDesignModelDao.queryModelByCodeNoNeedGroup(simpleModelCode, serviceCode));
				}

			}
			// Both the API path and the model lookup can yield null, and this is rejected with a
			// BusinessException.
			if(null == pageDesignModel){
				throw new BusinessException("找不到对应的模型");
			}
			pageDesignModel.getModel();
			Dsl pageDsl = pageDesign.getPageDsl();
			// A page with layout but no dataViewQuerys and no UI elements is handled as an old API
			// page. A page with dataViewQuerys but no UI elements is handled as an old
			// model-driven page. Pages that already have UI elements skip both branches.
			if(CollectionUtil.isNotEmpty(pageDsl.getLayout()) && CollectionUtil.isEmpty(pageDsl.getDataViewQuerys()) && CollectionUtil.isEmpty(pageDesign.getPageUIElement())){
				//如果pageDesign是旧的api页面,生成查询方案相关dsl
				this.generateQueryPlanDsl4OldApiDsl(pageDesign);
			}else if(CollectionUtil.isNotEmpty(pageDsl.getDataViewQuerys()) && CollectionUtil.isEmpty(pageDesign.getPageUIElement())){
				//如果pageDesign是旧的模型驱动页面,生成查询方案相关dsl
				this.generateQueryPlanDsl4OldModelDriver(pageDesign, pageDesignModel);
			}
            // A UI element counts as mobile when its pageCode contains "-mobile". The page UI
            // element list must be non-null here.
            PageUIElement mobilePageUIElement = pageDesign.getPageUIElement().stream().filter(e -> e.getPageCode().contains("-mobile")).findFirst().orElse(null);
			// Mobile query-plan DSL is generated only when no "-mobile" UI element exists yet and
			// at least one mobile DSL is present. Without dataViewQuerys the old mobile path is
			// used.
			if(Objects.isNull(mobilePageUIElement) && (Objects.nonNull(pageDesign.getPageDslMobile()) || Objects.nonNull(pageDesign.getDetailDslMobile()))){
                assert pageDsl != null;
                if(CollectionUtil.isEmpty(pageDsl.getDataViewQuerys())){
					this.getQueryPlan4OldMobileDsl(pageDesign);
                }else{
					this.generateQueryPlanDsl4Mobile(pageDesign);
                }
			}

		}
		return pageDesign;
	}

	/**
	 * Builds a "set-up-form" single-head component holding one DW_CUSTOM_GROUP form whose
	 * contentGroup starts empty.
	 */
	private MobileDslComponent createSingleHeaded(String headedSchema){
		MobileDslComponent singleHeaded = new MobileDslComponent();
		String singleHeadedComponentType = "set-up-form";
		singleHeaded.setSchema(headedSchema);
		singleHeaded.setComponentType(singleHeadedComponentType);
		singleHeaded.setDataType("object");
		singleHeaded.setTitle("单头");
		singleHeaded.setComponentId(UUID.randomUUID().toString());
		// The cId suffix is a random integer from 100 to 999, so cIds are not unique. The UUID
		// componentId is the unique identifier.
		singleHeaded.setCId(singleHeadedComponentType + "_" + RandomUtil.randomInt(100,1000));
		singleHeaded.setLang(createLangMap("title","单头","單頭","Single-headed"));

		List<MobileDslComponent> headFormList = new ArrayList<>();
		MobileDslComponent formData = new MobileDslComponent();
		// formSchema is used as the group's schema, its data id and its mobilePath.
		String formSchema = CodeGenerateUtil.generateRandomString(10);
		formData.setSchema(formSchema);
		String dwCustomGroupComponentType = "DW_CUSTOM_GROUP";
		formData.setComponentType(dwCustomGroupComponentType);

		MobileDslComponent formDataDetail = new MobileDslComponent();
		formDataDetail.setTitle("表单");
		formDataDetail.setComponentId(UUID.randomUUID().toString());
		formDataDetail.setId(formSchema);
		formDataDetail.setCId(dwCustomGroupComponentType + "_" + RandomUtil.randomInt(100,1000));
		formDataDetail.setLang(createLangMap("title","表单","表單","form"));
		formDataDetail.setContentGroup(new ArrayList<>());
		formData.setData(formDataDetail);
		formData.setMobilePath(formSchema);

		headFormList.add(formData);
		singleHeaded.put("data", headFormList);
		return singleHeaded;
	}

	private MobileDslComponent createHomePage(String dataViewCode,String headedSchema) {
		MobileDslComponent homePage = new MobileDslComponent();
		// The page id is the caller's headedSchema, which links this main page to the single-head
		// form built with the same schema.
		String homePageSchema = CodeGenerateUtil.generateRandomString(10);
		homePage.setSchema(homePageSchema);
		String homePageComponentType = "set-up-page";
		homePage.setComponentType(homePageComponentType);
		// For example, data view "dv01" gives a pageId of "dv01" plus nine random characters plus
		// "_page1".
		homePage.setPageId(dataViewCode+ CodeGenerateUtil.generateRandomString(9)+"_page1");
		homePage.setTitle("主页面");
		homePage.setLang(createLangMap("title","表单","表單","form"));
		homePage.setShowMore(false);
		homePage.setPageBackgroudColor("F6F7FB");
		homePage.setTitleVisible(false);
		homePage.setComponentId(UUID.randomUUID().toString());
		homePage.setId(headedSchema);
		homePage.setCId(homePageComponentType + "_" + RandomUtil.randomInt(100,1000));
		homePage.setDisableBuilderActions(true);

		return homePage;
	}

	/**
	 * 生成移动端查询方案相关dsl
	 * @param pageDesign
	 */
	private void generateQueryPlanDsl4Mobile(PageDesign pageDesign) {
		// Makes sure the design holds a non-null list, so the UI elements generated below are
		// appended to the list the design keeps.
		List<PageUIElement> pageUIElements = Objects.isNull(pageDesign.getPageUIElement())?new ArrayList<>():pageDesign.getPageUIElement();
		pageDesign.setPageUIElement(pageUIElements);
		DslMobile pageDslMobile = pageDesign.getPageDslMobile();

		if (Objects.nonNull(pageDslMobile)){
			// SIGN-DOCUMENT pages move their existing mobile components instead of building one UI
			// element per data view.
			if("SIGN-DOCUMENT".equals(pageDesign.getType())){
				moveOldComponents4QueryPlanDslWithMobile(pageDesign,pageDslMobile,"browse-page-mobile");
			}else{
				Map<String, TmQueryAction> dataSources = pageDslMobile.getDataSources();
				Set<Map.Entry<String, TmQueryAction>> entrySet = dataSources.entrySet();
				// One browse-page-mobile UI element is produced per data source whose data view
				// exists and has mobile show fields. The others are skipped.
				for(Map.Entry<String, TmQueryAction> dataViewEntry : entrySet){
					MobileDslComponent dwZtbViewDetail;
					String dataViewCode = dataViewEntry.getKey();
					TmQueryAction dataViewCodeTmQuery = dataViewEntry.getValue();
					DataView dataView = dataViewMongoDao.findOne(new Query(Criteria.where("code").is(dataViewCode)));
					if(Objects.isNull(dataView) || Objects.isNull(dataView.getViewShowFieldsMobile())){
						continue;
					}
					DataViewShowFieldMobile viewShowFieldsMobile = dataView.getViewShowFieldsMobile();

					if (Objects.isNull(viewShowFieldsMobile) || CollectionUtil.isEmpty(viewShowFieldsMobile.getField())){
						log.info("generateQueryPlanDsl4Mobile viewShowFieldsMobile or viewShowFieldsMobile.getField() is empty!,pageDesigCode={},dataViewCode={}", pageDesign.getCode(),dataView.getCode());
						continue;
					}

					List<Map<String,Object>> mobileLayout = new ArrayList<>();
					// 主表单
					MobileDslComponent mainFrom = new MobileDslComponent();
					mobileLayout.add(mainFrom);
					String schema = CodeGenerateUtil.generateRandomString(10);
					mainFrom.setSchema(schema);
					String componentType = "single-main-form";
					mainFrom.setComponentType(componentType);
					MobileDslComponent mainFromData = new MobileDslComponent();
					mainFrom.setData(mainFromData);
					JSONObject tipSetting = new JSONObject();
					tipSetting.put("content",new ArrayList<>());
					tipSetting.put("dataSource", new JSONObject());
					mainFromData.setTipSetting(tipSetting);
					mainFromData.setId(schema);
					mainFromData.setTitle("主表单");
					mainFromData.setComponentId(UUID.randomUUID().toString());
					mainFromData.setCId(componentType + "_" + RandomUtil.randomInt(100,1000));
					mainFromData.setLang(createLangMap("title","主表单","主表單","Main"));

					List<MobileDslComponent> setUpFormList = new ArrayList<>();
					mainFromData.put("data",setUpFormList);
					// 单头
					String headedSchema = CodeGenerateUtil.generateRandomString(10);
					MobileDslComponent singleHeaded = createSingleHeaded(headedSchema);
					setUpFormList.add(singleHeaded);
					// 主页面
					MobileDslComponent homePage = createHomePage(dataViewCode, headedSchema);
					setUpFormList.add(homePage);
					// 主页面data
					Long currentTimeMillis = System.currentTimeMillis();
					List<MobileDslComponent> crudDataMap = new ArrayList<>();
					MobileDslComponent mobileCrudBlock = new MobileDslComponent();
					String mobileCrudBlockSchema = "crudblock" + currentTimeMillis;
					String mobileCrudBlockComponentType = "mobile-crud-block";
					mobileCrudBlock.setSchema(mobileCrudBlockSchema);
					mobileCrudBlock.setComponentType(mobileCrudBlockComponentType);
					MobileDslComponent mobileCrudBlockDetail = new MobileDslComponent();
					mobileCrudBlockDetail.setId(mobileCrudBlockSchema);
					mobileCrudBlockDetail.setComponentId(UUID.randomUUID().toString());
					mobileCrudBlockDetail.setCId(mobileCrudBlockComponentType + "_" + RandomUtil.randomInt(100,1000));
					List<MobileDslComponent> dwZtbViewList = new ArrayList<>();

					dwZtbViewDetail = getdwZtbViewDetail(dataViewCodeTmQuery, dataView, viewShowFieldsMobile);

					dwZtbViewList.add(dwZtbViewDetail);
					mobileCrudBlockDetail.put("data",dwZtbViewList);
					mobileCrudBlock.setData(mobileCrudBlockDetail);
					mobileCrudBlock.setMobilePath(mobileCrudBlockSchema);
					crudDataMap.add(mobileCrudBlock);
					// 按钮集
					MobileDslComponent dwButtonGroup = createDwButtonGroup(currentTimeMillis);
					crudDataMap.add(dwButtonGroup);
					homePage.put("data",crudDataMap);
					// An empty mobilePath places the main page at the root of the mobile layout.
					homePage.setMobilePath("");
					String generateCode = CodeGenerateUtil.generateDataViewCode(pageDesign.getCode());
					PageUIElement pageUIElement = this.pageUIElementDao.getPageUIElement4Mobile(pageDesign,pageDslMobile,dataView,"browse-page-mobile",generateCode,mobileLayout);

					pageUIElements.add(pageUIElement);
				}
			}

		}
		// The detail mobile DSL is processed whether or not a page mobile DSL exists.
		DslMobile detailDslMobile = pageDesign.getDetailDslMobile();
		if (Objects.nonNull(detailDslMobile)) {
			moveOldComponents4QueryPlanDslWithMobile(pageDesign,detailDslMobile,"edit-page-mobile");
		}

	}

	@NotNull
	private MobileDslComponent getdwZtbViewDetail(TmQueryAction dataViewCodeTmQuery, DataView dataView, DataViewShowFieldMobile viewShowFieldsMobile) {
		MobileDslComponent dwZtbViewDetail = new MobileDslComponent();
		// The view's data_name is used as schema, id, node, nodePath and mobilePath, which ties
		// the list, its card data and its path together.
		String dwZtbViewDetailSchema = dataView.getViewShowFieldsMobile().getData_name();
		dwZtbViewDetail.setSchema(dwZtbViewDetailSchema);
		String dwZtbViewDetailComponentType = "DW_ZTB_VIEW_LIST";
		MobileDslComponent dwZtbViewTData = new MobileDslComponent();
		dwZtbViewTData.setComponentId(UUID.randomUUID().toString());
		dwZtbViewTData.setIsFocusDisplay(false);
		dwZtbViewTData.setId(dwZtbViewDetailSchema);
		dwZtbViewTData.setCId(dwZtbViewDetailComponentType + "_" + RandomUtil.randomInt(100,1000));

		MobileDslComponent cardListData = configCardListData(dwZtbViewDetailSchema, viewShowFieldsMobile, dataViewCodeTmQuery);

		dwZtbViewTData.setCardListData(cardListData);
		dwZtbViewTData.setMobilePath(dwZtbViewDetailSchema);
		configurationAttrs4DwZtbViewTData(dwZtbViewTData);
		dwZtbViewDetail.setData(dwZtbViewTData);
		dwZtbViewDetail.setComponentType(dwZtbViewDetailComponentType);
		dwZtbViewDetail.setMobilePath(dwZtbViewDetailSchema);
		return dwZtbViewDetail;
	}

	/**
	 * Builds the card layout with at most one title and one subtitle, content from the remaining
	 * fields, the view's query action as data source, and empty button and condition lists.
	 */
	private MobileDslComponent configCardListData(String dwZtbViewDetailSchema, DataViewShowFieldMobile viewShowFieldsMobile, TmQueryAction dataViewCodeTmQuery) {
		MobileDslComponent cardListData = new MobileDslComponent();
		MobileDslComponent nodeData = new MobileDslComponent();
		nodeData.setNode(dwZtbViewDetailSchema);
		nodeData.setNodePath(dwZtbViewDetailSchema);
		cardListData.setData(nodeData);
		List<MobileField> titleFields = new ArrayList<>();
		List<FieldInfoMobile> mobileFields = viewShowFieldsMobile.getField();
		MobileField mobileTitleField;
		// Only fields whose field_dsl type is MAINTITLE qualify, and only the first of them
		// becomes the card title. Fields without a type land in no group at all, and field_dsl
		// itself must be non-null.
		List<FieldInfoMobile> mainTitleFields = mobileFields.stream().filter(e -> Objects.nonNull(e.getField_dsl().get("type")) && "MAINTITLE".equals(e.getField_dsl().get("type").toString())).collect(Collectors.toList());
		if (CollectionUtil.isNotEmpty(mainTitleFields)){
			//只处理第一个主标题
			mobileTitleField = getMobileField(dwZtbViewDetailSchema, mainTitleFields.get(0));
			titleFields.add(mobileTitleField);
		}else {
			mobileTitleField = null;
		}
		nodeData.setTitles(titleFields);
		// The setting is copied through a JSON round trip, so the title setting is a new
		// MobileDslComponent rather than the field's own object.
		if (Objects.nonNull(mobileTitleField) && Objects.nonNull(mobileTitleField.getSetting())){
			nodeData.setTitleSetting(JSONObject.parseObject(JSON.toJSONString(mobileTitleField.getSetting()),MobileDslComponent.class));
		}
		//只处理第一个子标题
		List<FieldInfoMobile> subTitleFields = mobileFields.stream().filter(e -> Objects.nonNull(e.getField_dsl().get("type")) && "SUBTITLE".equals(e.getField_dsl().get("type").toString())).collect(Collectors.toList());
		if (CollectionUtil.isNotEmpty(subTitleFields)){
			MobileField mobileSubTitleField = getMobileField(dwZtbViewDetailSchema, subTitleFields.get(0));
			nodeData.setSubTitle(mobileSubTitleField.getTitle());
			nodeData.setSubTitlePath(mobileSubTitleField.getFullPath());
			nodeData.setSubTitleSetting(JSONObject.parseObject(JSON.toJSONString(mobileSubTitleField.getSetting()),MobileDslComponent.class));
		}

		List<MobileField> content = new ArrayList<>();
		// Every typed field that is neither main title nor subtitle becomes card content, kept in
		// the order of the view's field list.
		List<FieldInfoMobile> otherFields = mobileFields.stream().filter(e->
				Objects.nonNull(e.getField_dsl().get("type")) && !"MAINTITLE".equals(e.getField_dsl().get("type").toString()) && !"SUBTITLE".equals(e.getField_dsl().get("type").toString())
		).collect(Collectors.toList());


		if (CollectionUtil.isNotEmpty(otherFields)){
			for (FieldInfoMobile otherField : otherFields) {
				MobileField mobileOtherField = getMobileField(dwZtbViewDetailSchema, otherField);
				content.add(mobileOtherField);
			}
		}
		nodeData.setContent(content);
		// Modifies the passed action in place: its actionName becomes its actionId before it is
		// attached as the card list data source.
		dataViewCodeTmQuery.setActionName(dataViewCodeTmQuery.getActionId());
		nodeData.setDataSource(dataViewCodeTmQuery);
		nodeData.setButtonList(new ArrayList<>());
		nodeData.setProcessedConditionList(new ArrayList<>());
		nodeData.setStyle(1);
		nodeData.setTitleBgColor("#DAE1FF");
		JSONObject detailPage = createDetailPage();
		nodeData.setDetailPage(detailPage);

		return cardListData;
	}

}
