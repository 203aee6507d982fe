/*
 * Builds a SELECT from a deserializer's base SQL plus an optional Query, then runs it with
 * positional arguments. build appends a where clause of ANDed equality tests, an order-by list and
 * a limit, and keeps one QueryArg per placeholder in the same order. get returns the first row or
 * null. select returns a lazy iterator that keeps its statement open until the rows run out or an
 * error occurs.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.operate;

import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.dorsavex.trace.yittrace.replay.datasource.h2.codec.SqlDeserializer;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.Query;
import com.dorsavex.trace.yittrace.replay.datasource.h2.modle.QueryArg;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Selecter<T> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Selecter.class);

    private final Connection connection;
    private final SqlDeserializer<T> deserializer;
    /**
     * Null when built without a Query; otherwise one binder per placeholder, in placeholder order.
     */
    private final QueryArg[] queryArgs;
    private final String sql;

    private Selecter(Connection connection, SqlDeserializer<T> deserializer, QueryArg[] queryArgs, String sql) {
        this.connection = connection;
        this.deserializer = deserializer;
        this.queryArgs = queryArgs;
        this.sql = sql;
    }

    /**
     * For where a, b, order by c and limit 10 the SQL becomes "<base> where a=? and b=? order by c
     * limit 10", and queryArgs holds the binders for a and b.
     */
    public static <T> Selecter<T> build(Connection connection, SqlDeserializer<T> deserializer, Query query) {
        if (query == null) {
            // A null query uses the deserializer's SQL unchanged and binds no arguments.
            return new Selecter<>(connection, deserializer, null, deserializer.getSql());
        }
        List<Query.QueryValue> whereValues = query.getWhere();
        ArrayList<QueryArg> queryArgs = new ArrayList<>();
        StringBuilder querySql = new StringBuilder(deserializer.getSql());
        if (whereValues != null && !whereValues.isEmpty()) {
            querySql.append(" where ");
            Iterator<Query.QueryValue> queryValueIterator = whereValues.iterator();
            while (queryValueIterator.hasNext()) {
                Query.QueryValue whereValue = queryValueIterator.next();
                queryArgs.add(whereValue.getQueryArg());
                querySql.append(whereValue.getName());
                querySql.append("=?");
                if (queryValueIterator.hasNext()) {
                    querySql.append(" and ");
                }
            }
        }

        List<String> orderBy = query.getOrderBy();
        if (!CollectionUtils.isEmpty(orderBy)) {
            querySql.append(" order by ");
            Iterator<String> iterator = orderBy.iterator();
            while (iterator.hasNext()) {
                querySql.append(iterator.next());
                if (iterator.hasNext()) {
                    querySql.append(",");
                }
            }
        }

        if (query.getLimit() != null) {
            querySql.append(" limit ");
            querySql.append(query.getLimit());
        }


        // The array is empty when no conditions were added, and setArgs then returns without
        // binding anything.
        return new Selecter<>(connection, deserializer, queryArgs.toArray(new QueryArg[queryArgs.size()]), querySql.toString());
    }


    /**
     * Returns null when fewer arguments were passed than there are placeholders.
     */
    private Object getArg(Object[] args, int index) {
        if (args != null && args.length > index) {
            return args[index];
        }
        return null;
    }

    private void setArgs(PreparedStatement ptmt, Object[] args) throws SQLException {
        if (queryArgs == null || queryArgs.length == 0) {
            return;
        }
        for (int i = 0; i < queryArgs.length; i++) {
            // JDBC parameter indices start at 1, so argument i binds to placeholder i + 1.
            queryArgs[i].set(ptmt, i + 1, getArg(args, i));
        }
    }


    /**
     * Only the first row is deserialized; the statement and result set are both closed before
     * returning.
     */
    public T get(Object... args) throws SQLException, IOException {
        try (PreparedStatement ptmt = connection.prepareStatement(sql)) {
            setArgs(ptmt, args);

            try (ResultSet rs = ptmt.executeQuery()) {
                if (rs.next()) {
                    return deserializer.deserialize(rs);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * The statement is handed to the iterator and stays open; it is closed here only when binding
     * or executing throws SQLException.
     */
    public Iterator<T> select(Object... args) throws SQLException {
        PreparedStatement ptmt = connection.prepareStatement(sql);
        try {
            setArgs(ptmt, args);
            return select(ptmt);
        } catch (SQLException e) {
            ptmt.close();
            throw e;
        }
    }

    /**
     * Closing the statement also closes its result set under JDBC, so the iterator closes only the
     * statement.
     */
    private Iterator<T> select(PreparedStatement ptmt) throws SQLException {
        ResultSet rs = ptmt.executeQuery();
        return new Iterator<T>() {
            T next = null;
            boolean closed = false;

            // Sets closed before closing, so later hasNext calls return false even if close fails;
            // a close failure is only logged.
            private void close() {
                closed = true;
                try {
                    ptmt.close();
                } catch (SQLException e) {
                    LOGGER.warn("close error", e);
                }
            }

            @Override
            public boolean hasNext() {
                if (closed) {
                    return false;
                }
                try {
                    // hasNext moves the cursor and deserializes the row, so each call consumes one
                    // row.
                    if (!rs.next()) {
                        close();
                        return false;
                    }
                    this.next = deserializer.deserialize(rs);
                    return true;
                } catch (SQLException e) {
                    LOGGER.error("select error", e);
                    close();
                    return false;
                } catch (IOException e) {
                    LOGGER.error("deserialize error", e);
                    close();
                    return false;
                }
            }

            @Override
            public T next() {
                // Returns the row read by the last hasNext and clears it, so a second next without
                // hasNext returns null.
                T thisNext = this.next;
                this.next = null;
                return thisNext;
            }
        };
    }

}
