package com.drarenor.athena.asa.http.dto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The "basic_info" part of a request to the RH model service; field names are the wire names.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BasicInfoDto {
    private List<String> nickname;
    private String project_name;
    private String assistant_id;
    private Long none_number;
}
