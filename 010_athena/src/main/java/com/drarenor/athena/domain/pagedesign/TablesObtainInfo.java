package com.drarenor.athena.domain.pagedesign;

import com.drarenor.athena.domain.modeldesign.QuoteTable;
import java.util.List;
import lombok.Data;

/**
 * The tables found in the page design models of an application: the quotable tables and their codes.
 */
@Data
public class TablesObtainInfo {
    private List<QuoteTable> systemQuoteTables;
    private List<String> systemTables;
}
