/*
 * Holds the page view design of a task: the raw page view JSON, field container trees for
 * performer and charge, each on desktop and mobile, plus buttons, intelligent word JSON and the
 * page UI elements.
 */
package com.drarenor.athena.domain.pageview.design;

import com.alibaba.fastjson.JSONObject;
import com.drarenor.athena.domain.pagedesign.PageUIElement;
import com.drarenor.athena.mongodb.domain.ButtonConfigData;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Data
public class PageViewDesignV2 {
    private JSONObject pageView;
    private String application;
    private String taskCode;
    private List<FieldContainer> performerFieldContainer;
    private JSONObject intelligentWord;
    private List<FieldContainer> chargeFieldContainer;
    private List<FieldContainer> performerFieldContainerMobile;
    private List<FieldContainer> chargeFieldContainerMobile;
    /**
     * Uses a Boolean wrapper, so the value may be null as well as true or false.
     */
    private Boolean isCustomizeFromUserProject;
    private List<ButtonConfigData> buttons;
    private String processId;
    private String comeFrom;
    private String skillCode;
    private List<PageUIElement> pageUIElement;
}

