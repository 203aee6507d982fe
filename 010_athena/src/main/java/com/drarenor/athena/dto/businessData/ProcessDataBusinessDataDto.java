/*
 * Gathers as business data a process, its extend fields, one event subscription, page view
 * wrappers and simple wait-node info. Equality compares these five fields and nothing from the
 * empty base class.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.domain.event.EventSubscribe;
import com.drarenor.athena.mongodb.domain.extendField.ExtendField;
import com.drarenor.athena.mongodb.domain.process.Process;
import com.drarenor.athena.mongodb.domain.process.WaitNodeSimpleInfo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ProcessDataBusinessDataDto extends BusinessDataDto {
    private Process process;
    private List<ExtendField> extendFields;
    private EventSubscribe eventSubscribe;
    private List<PageViewBusinessDataDto> pageViewBusinessDataDtoList;
    private List<WaitNodeSimpleInfo> waitNodeSimpleInfos;
}
