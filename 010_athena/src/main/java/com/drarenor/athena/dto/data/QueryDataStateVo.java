/*
 * Result wrapper holding the data states a query found, as variableList.
 */
package com.drarenor.athena.dto.data;

import com.drarenor.athena.mongodb.domain.data.DataState;

import java.util.List;

import lombok.Data;

@Data
public class QueryDataStateVo {
    private List<DataState> variableList;
}
