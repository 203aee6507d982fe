package com.drarenor.athena.service.parseFile;

import cn.hutool.core.io.IoUtil;

import com.drarenor.athena.base.BusinessException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.extractor.ExtractorFactory;
import org.apache.poi.extractor.POITextExtractor;

/**
 * The reader of a requirement file by suffix: md as UTF-8 text, doc and docx through POI's text extractors.
 */
public final class FileParseFactory {

    private FileParseFactory() {
    }

    public static FileParse getParse(String fileType) {
        // Matching is exact and case-sensitive, so "DOCX" is rejected. A null fileType makes the
        // switch throw NullPointerException rather than the business exception.
        switch (fileType) {
            case "md":
                return IoUtil::readUtf8;
            case "doc":
            case "docx":
                return FileParseFactory::parseWord;
            default:
                throw new BusinessException("Unsupported file type: " + fileType);
        }
    }

    private static String parseWord(InputStream inputStream) {
        // ExtractorFactory picks the extractor from the stream's content, not from the suffix, so
        // doc and docx share this path.
        try (POITextExtractor extractor = ExtractorFactory.createExtractor(inputStream)) {
            return extractor.getText();
        } catch (IOException e) {
            // Only IOException is wrapped, with its cause kept; runtime exceptions from POI pass
            // through unchanged.
            throw new BusinessException("Cannot read the file", e);
        }
    }
}
