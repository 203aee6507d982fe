/*
 * Contract for data entry pages. It reads table schemas and table names of an application, exports
 * SQL straight to an HTTP response, and starts page and detail DSL from a Model.
 */
package com.drarenor.athena.service.dataEntry;

import com.drarenor.athena.domain.dsl.Dsl;
import com.drarenor.athena.domain.modeldesign.QuoteTable;
import com.drarenor.athena.domain.modeldesign.model.ModelTableQueryRequest;
import com.drarenor.athena.domain.modeldesign.model.RelateTableQueryRequest;
import com.drarenor.athena.domain.pagedesign.Model;
import com.drarenor.athena.domain.pagedesign.ModelField;
import jakarta.servlet.http.HttpServletResponse;
import java.util.List;
import java.util.Set;

public interface DataEntryService {
    /**
     * The query methods declare throws Exception and pass a token and locale through, so callers
     * must handle any checked failure.
     */
    List<ModelField> querySchemaByTableName(ModelTableQueryRequest modelTableQueryRequest, String token, String locale) throws Exception;
    void exportSql(String code, String application, String serviceCode, String token, HttpServletResponse response);
    Dsl initPageDsl(Model model);
    Dsl initDetailDsl(Model model);
    Set<String> queryTableNamesByAppCode(String appCode, String token, String locale, String category, String serviceCode) throws Exception;
    List<QuoteTable> queryAllTableNamesByAppCode(RelateTableQueryRequest relateTableQueryRequest, String token, String locale, String category) throws Exception;
}

