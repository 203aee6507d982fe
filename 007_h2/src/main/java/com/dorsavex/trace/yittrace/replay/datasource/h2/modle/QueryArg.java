/*
 * Binds one value of type O to a PreparedStatement parameter by index. The shared constants cover
 * the common JDBC scalar setters.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.modle;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface QueryArg<O> {

    /**
     * The lambdas unbox their argument, so each constant needs a non-null value.
     */
    QueryArg<Integer> INTEGER_QUERY_ARG = (ptmt, index, o) -> ptmt.setInt(index, o);
    QueryArg<Long> LONG_QUERY_ARG = (ptmt, index, o) -> ptmt.setLong(index, o);
    QueryArg<Byte> BYTE_QUERY_ARG = (ptmt, index, o) ->  ptmt.setByte(index, o);
    QueryArg<String> STRING_QUERY_ARG = (ptmt, index, o) -> ptmt.setString(index, o);

    /**
     * The index is the JDBC parameter index, which starts at 1.
     */
    void set(PreparedStatement ptmt, int index, O o) throws SQLException;
}
