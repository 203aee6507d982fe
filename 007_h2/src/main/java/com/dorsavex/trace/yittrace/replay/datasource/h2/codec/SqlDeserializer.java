/*
 * Pairs a SELECT statement with the mapping of one ResultSet row into a T.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.codec;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface SqlDeserializer<T> {

    String getSql();
    T deserialize(ResultSet rs) throws SQLException, IOException;
}
