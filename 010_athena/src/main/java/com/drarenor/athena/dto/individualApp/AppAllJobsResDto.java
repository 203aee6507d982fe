package com.drarenor.athena.dto.individualApp;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The reports and data entries of an application.
 */
@Data
public class AppAllJobsResDto {
    private List<AppJobInfo> reports = new ArrayList<>();
    private List<AppJobInfo> dataEntries = new ArrayList<>();
}
