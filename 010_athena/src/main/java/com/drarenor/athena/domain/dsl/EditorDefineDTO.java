/*
 * Plain editor definition: type, interpreter service, solve plan, option maps and confirm title,
 * with Lombok-generated accessors.
 */
package com.drarenor.athena.domain.dsl;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class EditorDefineDTO {

    private String type;
    private String interpreterServiceName;
    private String solvePlanName;
    private List<Map<String, Object>> options;
    private String confirmTitle;

}
