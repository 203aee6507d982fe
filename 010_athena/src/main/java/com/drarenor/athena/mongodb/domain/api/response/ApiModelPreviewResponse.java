package com.drarenor.athena.mongodb.domain.api.response;

import com.drarenor.athena.mongodb.domain.api.PreviewModelInfo;

import java.util.List;

import lombok.Data;

/**
 * The models an API would give and the relationships between them, shown before they are made.
 */
@Data
public class ApiModelPreviewResponse {
    private List<PreviewModelInfo> modelList;
    private List<PreviewModelInfo> relationships;
}
