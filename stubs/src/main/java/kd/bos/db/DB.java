// Stand-in for the host platform's class: runs SQL on one in-memory H2 database, created on first use from every
// classpath resource db/schema.sql; booleans are passed as '1'/'0' as the host stores them; hands out long ids.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDException;

public class DB {

    private static final AtomicLong IDS = new AtomicLong(1900000000000000000L);

    private static Connection connection;

    private static synchronized Connection connection() throws SQLException, IOException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1");
            Enumeration<URL> schemas = DB.class.getClassLoader().getResources("db/schema.sql");
            while (schemas.hasMoreElements()) {
                try (InputStream in = schemas.nextElement().openStream(); Statement st = connection.createStatement()) {
                    for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";\\s*(\\n|$)")) {
                        if (!sql.isBlank()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        }
        return connection;
    }

    @SuppressWarnings("unchecked")
    private static <T> T run(String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            synchronized (DB.class) {
                try (PreparedStatement ps = connection().prepareStatement(sql)) {
                    bind(ps, params);
                    if (handler == null) {
                        return (T) Integer.valueOf(ps.executeUpdate());
                    }
                    try (ResultSet rs = ps.executeQuery()) {
                        return handler.handle(rs);
                    }
                }
            }
        } catch (Exception e) {
            throw new KDException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            } else if (value instanceof Character) {
                value = value.toString();
            } else if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    private static List<Row> rows(ResultSet rs) throws SQLException {
        List<Row> rows = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> values = new HashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                values.put(meta.getColumnLabel(i).toLowerCase(), meta.getColumnType(i) == Types.CLOB ? rs.getString(i) : rs.getObject(i));
            }
            rows.add(new Row(values));
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(run(sql, params, DB::rows));
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return run(sql, params, handler);
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        run(sql, params, null);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = DB.<Integer>run(sql, params.get(i), null);
        }
        return counts;
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(tableName);
        }
        return ids;
    }
}
