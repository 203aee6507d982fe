package com.drarenor.athena.mongodb.domain.tag;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TaggingData {
    private String id;
    private String namespacePath;
    private String resourceContent;
    private String resourceId;
    private Long tagId;
}
