/*
 * Test helpers for the MySQL plug-in: connect opens a JDBC connection to the test database, of
 * runs calls inside a fresh trace and returns the span events of one method, and discovered looks
 * up what the agent cached for discovery. Every span event that of returns has already passed
 * assertEvent, so callers only need to check counts and contents.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql;

import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.context.DefaultDiscoverySenderLastMile;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.DefaultTrace;
import com.navercorp.pinpoint.profiler.stub.Frame;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The MariaDB server the tests reach (127.0.0.1:3306, database athena) and what the agent saw.
 */
final class MysqlEvents {

    /**
     * The endpoint that assertEvent requires on every span event that of returns.
     */
    static final String HOST = "127.0.0.1:3306";

    private MysqlEvents() {
    }

    static Connection connect(String hosts) throws SQLException {
        // hosts goes straight into the URL authority, so the caller decides the host list; SSL is
        // turned off and the server time zone is fixed to UTC.
        return DriverManager.getConnection("jdbc:mysql://" + hosts + "/athena?useSSL=false&serverTimezone=UTC", "athena", "athena");
    }

    /** runs the calls in a trace of their own and returns its span events of the method, in order */
    static List<Frame> of(String methodName, Calls calls) throws Exception {
        Trace trace = Agent.getTraceContext().newTraceObject();
        // The trace has to be open before the calls so their interceptors record into it, and
        // closed before its span events are read.
        calls.run();
        trace.close();
        List<Frame> events = new ArrayList<>();
        for (Frame event : ((DefaultTrace) trace).getSpanEvents()) {
            // Events without an API are skipped; the rest are kept in recorded order when their
            // method name matches exactly.
            if (event.getApi() != null && methodName.equals(event.getApi().getMethodName())) {
                assertEvent(event);
                events.add(event);
            }
        }
        return events;
    }

    private static void assertEvent(Frame event) {
        if (!MySqlConstants.MYSQL_EXECUTE_QUERY.equals(event.getServiceType()) || !HOST.equals(event.getEndPoint())
                || !"athena".equals(event.getDestinationId())) {
            throw new AssertionError("not a query on athena at " + HOST + ": " + event);
        }
    }

    /** the databases cached for discovery whose hosts are these */
    static DatabaseInfo discovered(List<String> hosts) {
        // List.equals compares element by element in order, so hosts [a, b] does not match a
        // cached [b, a]; null comes back when nothing matches.
        for (DatabaseInfo info : ((DefaultDiscoverySenderLastMile) Agent.getTraceContext().getDiscoverySenderLastMile()).getDiscovered()) {
            if (info.getHost().equals(hosts)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Lets the calls throw checked exceptions such as SQLException, which of passes on to the
     * test.
     */
    interface Calls {
        void run() throws Exception;
    }
}
