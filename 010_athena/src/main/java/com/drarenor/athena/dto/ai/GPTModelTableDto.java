package com.drarenor.athena.dto.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A table the AI generated: name, description, their translations (lang: key -> locale -> text) and fields,
 * with the template type and the AI's raw answer (result).
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class GPTModelTableDto extends ExecuteGptDto {
    private String tableName;
    private String name;
    private String description;
    private Map<String, Map<String, String>> lang = new HashMap<>();
    private List<GPTModelFieldDto> tableFields = new ArrayList<>();
}
