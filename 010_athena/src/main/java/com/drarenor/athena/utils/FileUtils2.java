package com.drarenor.athena.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.core.io.ClassPathResource;

/**
 * JSON files: templates read from the class path, documents exported to and read back from
 * folders on disk.
 */
public class FileUtils2 {

    /**
     * A class-path resource (a file path where no such resource exists), as text or parsed from JSON.
     */
    public static <T> T readObjectFromFilePath(String path, Class<T> clazz) {
        String content;
        ClassPathResource resource = new ClassPathResource(path);
        try (InputStream in = resource.exists() ? resource.getInputStream() : Files.newInputStream(Paths.get(path))) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return parse(content, clazz);
    }

    /**
     * A JSON file on disk as an object of the class.
     */
    public static <T> T readObjectFromFilePath3(String filePath, Class<T> clazz) {
        try {
            return parse(Files.readString(Paths.get(filePath), StandardCharsets.UTF_8), clazz);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void existOrCreateFloder(String folderPath) {
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    public static void writeObjectToJson(String filePath, JSONObject jsonObject) {
        try {
            Path path = Paths.get(filePath);
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            Files.writeString(path, JSON.toJSONString(jsonObject, SerializerFeature.WriteMapNullValue), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(String content, Class<T> clazz) {
        return clazz == String.class ? (T) content : JSON.parseObject(content, clazz);
    }
}
