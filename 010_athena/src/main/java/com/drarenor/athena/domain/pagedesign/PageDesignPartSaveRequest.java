/*
 * Carries a code with operations, submit actions and a layout of abstract components; Lombok @Data
 * supplies the accessors.
 */
package com.drarenor.athena.domain.pagedesign;

import com.drarenor.athena.domain.dsl.TmAction;
import com.drarenor.athena.domain.dsl.component.AbstractComponent;

import java.util.List;

import lombok.Data;

@Data
public class PageDesignPartSaveRequest {

    private String code;

    /**
     * Elements are plain Object, so no structure is enforced here.
     */
    private List<Object> operations;

    private List<TmAction> submitActions;

    private List<AbstractComponent> layout;
}
