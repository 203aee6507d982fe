/*
 * Decides whether a workbench menu item or portal content is a custom component by comparing its
 * type codes with enum constants.
 */
package com.drarenor.athena.service.workbench.util;

import com.drarenor.athena.mongodb.domain.workBench.WorkBenchMenuItem;
import com.drarenor.athena.mongodb.domain.workBench.WorkBenchPortalContent;
import com.drarenor.athena.service.workbench.constant.MenuItemSubTypeEnum;
import com.drarenor.athena.service.workbench.constant.MenuItemTypeEnum;
import com.drarenor.athena.service.workbench.constant.PortalContentTypeEnum;

public abstract class ComponentUtils {

    /**
     * The private constructor and abstract modifier together leave only the static methods usable.
     */
    private ComponentUtils() {

    }

    /**
     * A menu item qualifies only when its type is COMPONENT and its subtype is CUSTOM_COMPONENT.
     */
    public static boolean isCustomComponent(WorkBenchMenuItem menuItem) {
        return MenuItemTypeEnum.COMPONENT.getType().equals(menuItem.getMenuItemType())
                && MenuItemSubTypeEnum.CUSTOM_COMPONENT.getType().equals(menuItem.getMenuItemSubType());
    }

    /**
     * Portal content qualifies if its type is either the desktop or the mobile custom component
     * type.
     */
    public static boolean isCustomComponent(WorkBenchPortalContent portalContent) {
        return PortalContentTypeEnum.CUSTOM_COMPONENT.getType().equals(portalContent.getContentType())
                || PortalContentTypeEnum.MOBILE_CUSTOM_COMPONENT.getType().equals(portalContent.getContentType());
    }

}
