/*
 * A tree node that holds its child nodes, its parent id and a root flag, along with names per
 * locale, an initial and an end data state, and extra properties by key.
 */
package com.drarenor.athena.dto;

import com.drarenor.athena.dto.action.MultiLanguageDTO;
import com.drarenor.athena.mongodb.domain.task.DataStateDto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TreeDto {
    private String atdpUniqueId;
    /**
     * Nodes of this same type, so a whole tree nests in one value.
     */
    private List<TreeDto> children;
    private String code;
    private String designType;
    private DataStateDto end;
    /**
     * Free-form properties by key, beside the fixed fields.
     */
    private Map<String,Object> extendFields;
    private String id;
    private DataStateDto init;
    private Map<String,MultiLanguageDTO> lang;
    private String name;
    private String parentId;
    private Boolean root;
    private String secondName;
    private String tenantId;
    private String type;
}
