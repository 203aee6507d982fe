/*
 * Opens H2 JDBC connections through a single static driver instance, passing user and password as
 * connection properties. Callers give either an H2Path plus a database name, which is turned into
 * a connection URL, or a ready URL. Both routes end in newFileAndBuild, which logs any
 * SQLException and returns null instead of throwing.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.builder;

import com.dorsavex.trace.yittrace.replay.datasource.h2.config.H2Path;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.h2.Driver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2ConnectionBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(H2ConnectionBuilder.class);
    /**
     * Connections go straight through this one driver instance rather than through DriverManager,
     * and acceptsURL consults the same instance.
     */
    private static final java.sql.Driver DRIVER = new Driver();
    /**
     * Both credentials default to empty strings; setting either to null leaves its property out of
     * the connection properties entirely.
     */
    private String user = "";
    private String password = "";

    private H2ConnectionBuilder() {
    }

    public static boolean acceptsURL(String url) throws SQLException {
        return DRIVER.acceptsURL(url);
    }

    public static H2ConnectionBuilder builder() {
        return new H2ConnectionBuilder();
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    private Properties getProperties() {
        Properties info = new Properties();
        if (user != null) {
            info.put("user", user);
        }
        if (password != null) {
            info.put("password", password);
        }
        return info;
    }

    public Connection buildIfFileExists(H2Path db2Path, String dbName) {
        // Resolves the database name to a file path first, then builds the URL from that path
        // rather than from the name.
        String filePath = db2Path.getDbFilePath(dbName);
        String db2Connection = H2Path.getDbConnectionByPath(filePath);
        return this.newFileAndBuild(db2Connection);
    }

    public Connection newFileAndBuild(H2Path db2Path, String dbName) {
        String db2Connection = db2Path.getDbConnectionUrl(dbName);
        return this.newFileAndBuild(db2Connection);
    }

    /**
     * Returns null when the driver throws, and also when the driver does not accept the URL, as
     * the JDBC Driver contract allows, so callers must check for null.
     */
    public Connection newFileAndBuild(String db2Connection) {
        Connection dbConnection = null;

        try {
            dbConnection = DRIVER.connect(db2Connection, this.getProperties());
        } catch (SQLException e) {
            LOGGER.error("", e);
        }

        return dbConnection;
    }


}
