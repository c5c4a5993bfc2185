/*
 * Collects JDBC timings for one thread. install() binds a fresh context to the calling thread, and
 * wrap() returns a proxy Connection whose handlers call current() on every call and add elapsed
 * nanoseconds, query counts, SQL samples and row counts to whatever context they find. The
 * connection proxy wraps each Statement it returns, and each statement proxy wraps each ResultSet
 * it returns, so timing follows the chain connection, statement, result set. Calls made on a
 * thread with no bound context still reach the driver but are not timed. clear() removes the
 * binding so a reused thread does not keep reporting into an old context.
 */
package com.meldavel.reports;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-bound JDBC timing. Wraps {@link Connection} / {@link Statement} / {@link java.sql.PreparedStatement}
 * proxies so time can be attributed to statement execution, result-set row traversal ({@code next}),
 * and {@code getMetaData} calls.
 */
public final class SqlTimingContext {

    /**
     * Each thread has its own context, and handlers look it up when a call is made, not when the
     * proxy is created. Work done through a proxy is therefore charged to the context of the
     * thread that uses it.
     */
    private static final ThreadLocal<SqlTimingContext> CURRENT = new ThreadLocal<SqlTimingContext>();

    /**
     * The totals are atomic and the sample list is synchronized, so several threads sharing one
     * context through install()'s return value do not lose updates. Times are kept in nanoseconds
     * and turned into whole milliseconds only when read.
     */
    private final AtomicLong sqlNanos = new AtomicLong();
    private final AtomicLong fetchNanos = new AtomicLong();
    private final AtomicLong metadataNanos = new AtomicLong();
    private final AtomicInteger queryCount = new AtomicInteger();
    private final AtomicLong rowCount = new AtomicLong();
    /**
     * Gets one entry per timed execute call and has no size limit.
     */
    private final List<QuerySample> queries = Collections.synchronizedList(new ArrayList<QuerySample>());

    /**
     * One executed statement: its execute time in whole milliseconds and its SQL text after
     * addExecuteNanos has collapsed and shortened it.
     */
    public static final class QuerySample {
        public final long executeMs;
        public final String sql;

        QuerySample(long executeMs, String sql) {
            this.executeMs = executeMs;
            // Null SQL is stored as the empty string, so readers need no null check.
            this.sql = sql == null ? "" : sql;
        }
    }

    private SqlTimingContext() {
    }

    /**
     * Replaces any context already bound to this thread. The old context keeps its totals but gets
     * no further updates from this thread.
     */
    public static SqlTimingContext install() {
        SqlTimingContext ctx = new SqlTimingContext();
        CURRENT.set(ctx);
        return ctx;
    }

    public static SqlTimingContext current() {
        return CURRENT.get();
    }

    public static void clear() {
        CURRENT.remove();
    }

    public long sqlMs() {
        // Integer division truncates, so 1_999_999 ns reads as 1 ms.
        return sqlNanos.get() / 1_000_000L;
    }

    public long fetchMs() {
        return fetchNanos.get() / 1_000_000L;
    }

    public long metadataMs() {
        return metadataNanos.get() / 1_000_000L;
    }

    public int queries() {
        return queryCount.get();
    }

    public long rows() {
        return rowCount.get();
    }

    /**
     * Returns a copy taken while holding the list's lock, so entries added later do not appear in
     * the returned list.
     */
    public List<QuerySample> querySamples() {
        synchronized (queries) {
            return new ArrayList<QuerySample>(queries);
        }
    }

    /**
     * Every call counts as one query, but only positive durations are added to the total time.
     */
    void addExecuteNanos(long nanos, String sql) {
        if (nanos > 0) {
            sqlNanos.addAndGet(nanos);
        }
        queryCount.incrementAndGet();
        // Each sample is truncated on its own. Many sub-millisecond queries each show 0 ms, while
        // sqlMs() still reflects their summed nanoseconds.
        long ms = nanos / 1_000_000L;
        // Each run of whitespace, newlines included, becomes one space. For example, "SELECT *\n
        // FROM t" becomes "SELECT * FROM t".
        String shortSql = sql == null ? "" : sql.replaceAll("\\s+", " ").trim();
        // SQL longer than 180 characters keeps its first 180 and gets one ellipsis character
        // appended, so a stored sample is at most 181 characters.
        if (shortSql.length() > 180) {
            shortSql = shortSql.substring(0, 180) + "\u2026";
        }
        queries.add(new QuerySample(ms, shortSql));
    }

    void addFetchNanos(long nanos) {
        if (nanos > 0) {
            fetchNanos.addAndGet(nanos);
        }
    }

    void addMetadataNanos(long nanos) {
        if (nanos > 0) {
            metadataNanos.addAndGet(nanos);
        }
    }

    /**
     * Receives a result set's pending row count when its cursor ends or it is closed. Counts of
     * zero or less are ignored.
     */
    void addRows(long n) {
        if (n > 0) {
            rowCount.addAndGet(n);
        }
    }

    /**
     * Wraps a connection so that statements, result sets and metadata calls made through it are timed.
     */
    public static Connection wrap(Connection physical) {
        // A null connection is returned as null, without a proxy.
        if (physical == null) {
            return null;
        }
        // The proxy implements only Connection, so casting it to a driver's own class fails.
        // Callers reach the driver object through unwrap, which is handled below.
        return (Connection) Proxy.newProxyInstance(
                Connection.class.getClassLoader(),
                new Class<?>[] {Connection.class},
                new ConnectionHandler(physical));
    }

    /**
     * Reflection wraps anything the target throws in InvocationTargetException. Rethrowing the
     * cause lets callers see the driver's own SQLException rather than an
     * UndeclaredThrowableException from the proxy.
     */
    private static Object invokeDelegate(Object delegate, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(delegate, args);
        } catch (InvocationTargetException ex) {
            Throwable c = ex.getCause();
            throw c != null ? c : ex;
        }
    }

    /**
     * Times Connection.getMetaData and wraps every Statement returned by any method. All other
     * calls go straight to the physical connection.
     */
    private static final class ConnectionHandler implements InvocationHandler {
        private final Connection delegate;

        ConnectionHandler(Connection delegate) {
            this.delegate = delegate;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // unwrap and isWrapperFor are first answered for the proxy itself. Asking for
            // Connection therefore yields the timed proxy, not the physical connection; any other
            // interface is passed to the delegate.
            if ("unwrap".equals(name) && args != null && args.length == 1 && args[0] instanceof Class<?>) {
                Class<?> iface = (Class<?>) args[0];
                if (iface.isInstance(proxy)) {
                    return proxy;
                }
                return delegate.unwrap(iface);
            }
            if ("isWrapperFor".equals(name) && args != null && args.length == 1 && args[0] instanceof Class<?>) {
                Class<?> iface = (Class<?>) args[0];
                if (iface.isInstance(proxy)) {
                    return true;
                }
                return delegate.isWrapperFor(iface);
            }
            // The DatabaseMetaData returned here is not wrapped. Only obtaining it counts as
            // metadata time; later calls on it are not timed.
            if ("getMetaData".equals(name)) {
                SqlTimingContext ctx = SqlTimingContext.current();
                long t0 = System.nanoTime();
                try {
                    return invokeDelegate(delegate, method, args);
                } finally {
                    if (ctx != null) {
                        ctx.addMetadataNanos(System.nanoTime() - t0);
                    }
                }
            }
            // Covers createStatement, prepareStatement and prepareCall alike, since the result's
            // type decides whether it is wrapped, not the method name.
            Object result = invokeDelegate(delegate, method, args);
            if (result instanceof PreparedStatement) {
                String sql = null;
                // For prepareStatement and prepareCall the first argument is the SQL. It is kept
                // in the handler and reported on every later execute of that statement.
                if (args != null && args.length > 0 && args[0] instanceof String) {
                    sql = (String) args[0];
                }
                // A prepareCall result keeps its CallableStatement interface.
                return wrapStatement(
                        (PreparedStatement) result,
                        result instanceof CallableStatement ? CallableStatement.class : PreparedStatement.class,
                        sql);
            }
            // A plain Statement has no SQL yet; its handler reads the SQL from each execute call's
            // argument.
            if (result instanceof Statement) {
                return wrapStatement((Statement) result, Statement.class, null);
            }
            return result;
        }
    }

    /**
     * The proxy implements only the given interface. A PreparedStatement proxy exposes only
     * PreparedStatement methods, and a CallableStatement proxy keeps its output-parameter methods.
     */
    private static Object wrapStatement(Statement st, Class<?> iface, String boundSqlOrNull) {
        return Proxy.newProxyInstance(
                iface.getClassLoader(),
                new Class<?>[] {iface},
                new StatementHandler(st, boundSqlOrNull));
    }

    /**
     * Counts execute, executeQuery and executeUpdate as query time and getMetaData as metadata
     * time. It also wraps every ResultSet returned by any method, such as getResultSet or
     * getGeneratedKeys.
     */
    private static final class StatementHandler implements InvocationHandler {
        private final Statement delegate;
        private final String preparedSql;

        StatementHandler(Statement delegate, String preparedSql) {
            this.delegate = delegate;
            this.preparedSql = preparedSql;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // Only these three names are timed. executeBatch, executeLargeUpdate and other methods
            // pass through without being timed or counted.
            boolean isExecute =
                    "executeQuery".equals(name) || "execute".equals(name) || "executeUpdate".equals(name);
            if ("getMetaData".equals(name)) {
                SqlTimingContext ctx = SqlTimingContext.current();
                long t0 = System.nanoTime();
                try {
                    return invokeDelegate(delegate, method, args);
                } finally {
                    if (ctx != null) {
                        ctx.addMetadataNanos(System.nanoTime() - t0);
                    }
                }
            }
            if (!isExecute) {
                Object result = invokeDelegate(delegate, method, args);
                if (result instanceof ResultSet) {
                    return wrapResultSet((ResultSet) result);
                }
                return result;
            }
            SqlTimingContext ctx = SqlTimingContext.current();
            String sql = this.preparedSql;
            // SQL bound at prepare time takes precedence. For a plain Statement the execute call's
            // SQL argument is used, and with neither the sample's SQL is empty.
            if (sql == null && args != null && args.length > 0 && args[0] instanceof String) {
                sql = (String) args[0];
            }
            // The finally block records the query even when execution throws, so failed statements
            // still count and appear in the samples.
            long t0 = System.nanoTime();
            try {
                Object result = invokeDelegate(delegate, method, args);
                if (result instanceof ResultSet) {
                    return wrapResultSet((ResultSet) result);
                }
                return result;
            } finally {
                if (ctx != null) {
                    ctx.addExecuteNanos(System.nanoTime() - t0, sql);
                }
            }
        }
    }

    /**
     * Each result set gets its own handler with its own pending row count.
     */
    private static ResultSet wrapResultSet(ResultSet delegate) {
        return (ResultSet) Proxy.newProxyInstance(
                ResultSet.class.getClassLoader(),
                new Class<?>[] {ResultSet.class},
                new ResultSetHandler(delegate));
    }

    private static final class ResultSetHandler implements InvocationHandler {
        private final ResultSet delegate;
        /**
         * Rows that next() has counted but that have not yet been added to the context.
         */
        private long rows;

        ResultSetHandler(ResultSet delegate) {
            this.delegate = delegate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            // Every next() call is timed as fetch time. A true result adds one pending row, and
            // false (end of cursor) flushes them. For example, three true calls followed by false
            // add 3 to rows().
            if ("next".equals(name)) {
                long t0 = System.nanoTime();
                Object result = invokeDelegate(delegate, method, args);
                // The context is looked up after the call returns. Without one, the fetch time is
                // dropped but rows are still counted.
                SqlTimingContext ctx = SqlTimingContext.current();
                if (ctx != null) {
                    ctx.addFetchNanos(System.nanoTime() - t0);
                    if (Boolean.TRUE.equals(result)) {
                        rows++;
                    } else {
                        // End of cursor reached - flush accumulated row count.
                        flushRows();
                    }
                } else if (Boolean.TRUE.equals(result)) {
                    // With no context bound, flushRows also finds none, so these rows stay pending
                    // until a flush happens while a context is bound.
                    rows++;
                } else {
                    flushRows();
                }
                return result;
            }
            // Closing flushes pending rows before delegating, which covers result sets closed
            // before next() returned false. Once flushed the count is zero, so the rows are not
            // added twice.
            if ("close".equals(name)) {
                flushRows();
                return invokeDelegate(delegate, method, args);
            }
            return invokeDelegate(delegate, method, args);
        }

        /**
         * Pending rows are kept when no context is bound, and the count is reset only after it has
         * been added.
         */
        private void flushRows() {
            SqlTimingContext ctx = SqlTimingContext.current();
            if (ctx != null && rows > 0) {
                ctx.addRows(rows);
                rows = 0;
            }
        }
    }
}
