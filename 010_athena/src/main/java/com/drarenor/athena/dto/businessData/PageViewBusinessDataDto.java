/*
 * Wraps a page view as business data; equality compares only the view.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.mongodb.domain.task.PageView;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PageViewBusinessDataDto extends BusinessDataDto {
    private PageView pageView;
}
