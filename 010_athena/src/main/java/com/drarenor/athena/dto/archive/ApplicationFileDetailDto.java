package com.drarenor.athena.dto.archive;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The files of one collection (collNodeName, keyed by primaryKey) in a source ("mongo"), with the
 * differences found per file.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationFileDetailDto {
    private String source;
    private String collNodeName;
    private String primaryKey;
    private Map<String, DiffFilesDto> diffFiles;
}
