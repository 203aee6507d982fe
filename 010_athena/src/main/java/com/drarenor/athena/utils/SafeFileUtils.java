package com.drarenor.athena.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SafeFileUtils {

    private static final List<String> BLACKLISTED_DIRECTORIES = Arrays.asList(
            "/etc", "/bin", "/sbin", "/root", "/dev", "/proc");

    /**
     * Check whether the path is invalid
     * @param path File path
     * @return Returns true if the path is invalid, otherwise false
     */
    public static boolean isValidPath(String path) {
        // True means the path is rejected: it is null, empty or unparsable, normalization changes
        // it, or it lies under a listed system directory.
        if(path == null || path.isEmpty()){
            log.error("current absolute path is empty ,path is:{}",path);
            return true;
        }
        try {
            // A relative path is resolved against the working directory before it is checked.
            Path resolvedPath = Paths.get(path).toAbsolutePath();
            // Normalize path to prevent Path Traversal
            Path normalizedPath = resolvedPath.normalize();
            // Reject the path if normalization changes it (e.g. it contains "." or "..")
            if (!normalizedPath.toString().equals(resolvedPath.toString())) {
                return true;
            }
            // Check if the path starts with a blacklisted directory
            for (String blacklistedDir : BLACKLISTED_DIRECTORIES) {
                // Path.startsWith compares whole name elements, so "/etcetera" is not caught by
                // "/etc".
                if (resolvedPath.startsWith(blacklistedDir)) {
                    log.error("Path starts with a blacklisted directory: {}", blacklistedDir);
                    return true;
                }
            }
            return false;
        } catch (InvalidPathException e) {
            log.error("Invalid path format: {}", path, e);
            return true;
        }
    }

    /**
     * Create a File object
     * @param path File path
     * @return File object
     */
    public static File createFile(String path) {
        // createFile, filterPath and getPath all throw IllegalArgumentException for any path that
        // isValidPath rejects.
        if (isValidPath(path)) {
            throw new IllegalArgumentException("Invalid file path: " + path);
        }
        return new File(path);
    }

    /**
     * Create a temporary file
     * @param fileName File name
     * @param suffix File suffix
     * @return Temporary file
     * @throws IOException If an I/O error occurs
     */
    public static File createTempFile(String fileName, String suffix) throws IOException {
        // Define a temporary directory
        File tempDir = new File("temp");
        // "temp" is relative to the working directory. File.createTempFile needs a prefix of at
        // least three characters, so a shorter fileName throws IllegalArgumentException.
        if (!tempDir.exists()) {
            if (!tempDir.mkdirs()) {
                throw new IOException("Unable to create temp directory");
            }
        }

        // Create a temporary file
        return File.createTempFile(fileName, suffix, tempDir);
    }

    /**
     * Filter path
     * @param path File path
     * @return The path, if it is valid
     */
    public static String filterPath(String path) {
        if (isValidPath(path)) {
            throw new IllegalArgumentException("Invalid file path: " + path);
        }
        return path;
    }

    /**
     * Get Path object
     * @param path File path
     * @return Path object
     */
    public static Path getPath(String path) {
        return Paths.get(filterPath(path));
    }

}
