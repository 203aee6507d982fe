package com.drarenor.athena.service.parseFile;

import java.io.InputStream;

/**
 * Reads the text of a requirement file.
 */
public interface FileParse {
    String parseFileToText(InputStream inputStream);
}
