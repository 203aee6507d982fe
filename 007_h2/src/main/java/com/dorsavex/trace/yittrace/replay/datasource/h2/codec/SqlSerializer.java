/*
 * Pairs an SQL statement with binding one object's fields to its parameters.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.codec;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface SqlSerializer<R> {

    String getSql();
    void serialize(PreparedStatement insertPtmt, R obj) throws SQLException;
}
