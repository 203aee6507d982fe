package com.drarenor.athena.domain.process;

import com.drarenor.athena.domain.dsl.TmAction;

import java.util.List;

import lombok.Data;

/**
 * A data state of a task or project detail page: its filter, code and title, and the submit actions offered on it.
 */
@Data
public class DataStatesVO {
    private String code;
    private String title;
    private DataFilterVO dataFilter;
    private Boolean masterFromDataSourceName;
    private List<TmAction> submitActions;
}
