/*
 * Holds one work bench menu item as a MongoDB document in the wb_menuItem collection, with Lombok
 * generating getters, setters that return the object for chaining, and both constructors.
 */
package com.drarenor.athena.mongodb.domain.workBench;

import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Accessors(chain = true)
@Document(collection = "wb_menuItem")
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class WorkBenchMenuItem extends WorkBenchBaseObject {

    /**
     * Mapped to the document's _id field.
     */
    @Id
    private String id;

    private String application;

    private String tenantId;

    private String menuId;

    private String menuItemIcon;

    private String menuItemName;

    private Integer menuItemType;

    private String menuItemSubId;

    private Integer menuItemSubType;

    private Integer category;

    private Integer subCategory;

    private String menuItemWorkAppCode;

    private String menuItemWorkConfig;

    private Integer menuItemLevel;

    private Integer menuItemOrder;

    private String menuItemParentId;

    private String menuItemParentName;

    private Map<String, MultiLanguageDTO> lang;
}
