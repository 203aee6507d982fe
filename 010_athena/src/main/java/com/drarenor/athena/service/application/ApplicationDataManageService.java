/*
 * Declares how application data moves in and out: whole-application export and import by parameter
 * object, export of activities and templates to an HTTP response, import of them from a stream,
 * and copying an application.
 */
package com.drarenor.athena.service.application;

import com.drarenor.athena.domain.export.ApplicationExportParam;
import com.drarenor.athena.domain.export.ApplicationImportParam;
import com.drarenor.athena.dto.application.ApplicationCopyDto;
import jakarta.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

public interface ApplicationDataManageService {
    void export(ApplicationExportParam param);

    void leadInto(ApplicationImportParam applicationImportParam);

    /**
     * Export writes to the response, so the IOException of that stream reaches the caller.
     */
    void exportActivity(String application, HttpServletResponse response) throws IOException;

    void importActivity(String application, InputStream inputStream);

    void importAdTemplate(String application, InputStream inputStream);

    void exportAdTemplate(String application, HttpServletResponse response) throws IOException;

    /**
     * Callers must handle NoSuchAlgorithmException, raised when a java.security algorithm is not
     * available.
     */
    void copyApplication(ApplicationCopyDto applicationCopyDto) throws NoSuchAlgorithmException;
}
