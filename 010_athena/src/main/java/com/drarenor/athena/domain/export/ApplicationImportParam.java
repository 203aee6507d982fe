/*
 * Names an export code and the application to import it into.
 */
package com.drarenor.athena.domain.export;

import lombok.Data;

@Data
public class ApplicationImportParam {
    private String code;
    private String targetApplication;
}
