/*
 * Runs a compiled report's main-dataset query on a caller-supplied JDBC connection and turns the
 * result into a JSON preview. execute checks the report and query, copies the caller's values into
 * a parameter map and adds the connection and a row cap one higher than the limit. It wraps every
 * entry as a value parameter, asks the JasperReports query executer for the query's language to
 * build a data source, and requires a JDBC result set. materialize then builds column descriptors
 * from metadata, reads rows through readCellValue and putJsonValue, and falls back to sampling
 * cell text for geometry detection. The executer is closed only after materialize has read the
 * whole result.
 */
package com.meldavel.reports;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPropertiesHolder;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.engine.JRQuery;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JRValueParameter;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.query.JRQueryExecuter;
import net.sf.jasperreports.engine.query.QueryExecuterFactory;
import net.sf.jasperreports.engine.type.ParameterEvaluationTimeEnum;
import net.sf.jasperreports.engine.util.JRQueryExecuterUtils;

/**
 * Executes a compiled report's main dataset query and returns a fully-materialized
 * preview of the result set: column metadata, up to {@code maxRows} rows, plus
 * spatial diagnostics.
 *
 * <p>Geometry columns are flagged when their declared SQL type contains {@code geometry}
 * or {@code geography}, when the column name matches one of
 * the conventional PostGIS geom names ({@code geometry}, {@code geom},
 * {@code shape}, {@code the_geom}, {@code wkb_geometry}, {@code geog},
 * {@code geography}, {@code location}, {@code way}, or a {@code _geom} /
 * {@code _geometry} suffix), or when sampled values look like geometry text.
 * Geometry values and PostgreSQL geometry/geography objects are returned as text.</p>
 */
public final class ReportQueryRunner {

	/**
	 * Shared by every call, only to create array and object nodes.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Default upper bound for preview rows when no/invalid value is supplied. */
	private static final int DEFAULT_MAX_ROWS = 10_000;

	private ReportQueryRunner() {
	}

	/**
	 * Executes the report's main-dataset query against the supplied JDBC
	 * connection and returns a JSON tree with rows + column info + spatial diagnostics.
	 *
	 * @param jr           compiled report (must have a main dataset and a query)
	 * @param params       parameter values to bind
	 * @param conn JDBC connection; the runner does not close it
	 * @param maxRows      row cap; values ≤0 or {@code null} fall back to {@link #DEFAULT_MAX_ROWS}
	 * @throws JRException when the report is malformed or the query executer cannot be obtained
	 * @throws SQLException when reading the result set fails
	 */
	public static ObjectNode execute(JasperReport jr, Map<String, Object> params, Connection conn, Integer maxRows)
			throws JRException, SQLException {
		if (jr == null)
			throw new JRException("Report is required");
		if (conn == null)
			throw new JRException("Connection is required");
		
		JRDataset ds = jr.getMainDataset();
		if (ds == null)
			throw new JRException("Report has no main dataset");
		JRQuery query = ds.getQuery();
		if (query == null || query.getText() == null || query.getText().trim().isEmpty())
			throw new JRException("Report main dataset has no query");

		// Worked example: maxRows null, 0 or -5 gives 10000; maxRows 50 gives 50.
		int max = (maxRows != null && maxRows > 0) ? maxRows : DEFAULT_MAX_ROWS;

		JasperReportsContext ctx = DefaultJasperReportsContext.getInstance();

		Map<String, Object> paramValues = new HashMap<String, Object>();
		if (params != null)
			paramValues.putAll(params);
		paramValues.put(JRParameter.REPORT_CONNECTION, conn);
		// The JDBC executer caps the statement at this count, so one row more lets materialize see truncation.
		paramValues.put(JRParameter.REPORT_MAX_COUNT, max < Integer.MAX_VALUE ? max + 1 : max);
		// The map holds itself, so later puts into paramValues are visible through this entry as
		// well.
		paramValues.put(JRParameter.REPORT_PARAMETERS_MAP, paramValues);
		paramValues.put("JASPER_REPORTS_CONTEXT", ctx);
		paramValues.put("JASPER_REPORT", jr);

		// Runs after every put so that the connection, row cap and self-reference are wrapped as
		// value parameters too.
		Map<String, JRValueParameter> valParams = buildValueParameters(jr, paramValues);

		// A blank or missing language is treated as "sql" when looking up the executer factory.
		String lang = query.getLanguage();
		if (lang == null || lang.trim().isEmpty())
			lang = "sql";

		QueryExecuterFactory qf = JRQueryExecuterUtils.getInstance(ctx).getExecuterFactory(lang);
		JRQueryExecuter qe = qf.createQueryExecuter(ctx, ds, valParams);
		try {
			JRDataSource dataSource = qe.createDatasource();
			// Any other data source is rejected because materialize reads ResultSet metadata and
			// rows directly.
			if (!(dataSource instanceof JRResultSetDataSource)) {
				throw new JRException("Query executer did not return a JDBC result set (language=" + lang + ")");
			}
			ResultSet rs = ((JRResultSetDataSource) dataSource).getResultSet();
			// Returns only after every row has been read, so the finally block cannot close the
			// executer while the result set is still in use.
			return materialize(rs, max, lang);
		} finally {
			try {
				// Close failures are swallowed so they cannot replace the returned result or an
				// exception already thrown.
				qe.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Two passes: column metadata first, then rows; geometry detection by sampled values runs only
	 * when neither SQL type nor name flagged a column.
	 */
	private static ObjectNode materialize(ResultSet rs, int max, String language) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int cols = md.getColumnCount();

		ArrayNode columns = MAPPER.createArrayNode();
		List<String> colNamesOrdered = new ArrayList<String>(cols);
		String geometryColumn = null;
		for (int i = 1; i <= cols; i++) {
			// The label is preferred so SQL aliases appear; a blank label falls back to the column
			// name, and a null name to a position name such as col_3.
			String name = md.getColumnLabel(i);
			if (name == null || name.trim().isEmpty())
				name = md.getColumnName(i);
			if (name == null)
				name = "col_" + i;
			colNamesOrdered.add(name);

			String sqlType = md.getColumnTypeName(i);
			if (sqlType == null)
				sqlType = "";
			String javaType = mapJavaType(md.getColumnType(i), sqlType, md.getColumnClassName(i));
			boolean isGeom = isGeometry(sqlType, name);
			// Only the first flagged column becomes the reported geometry column; later flagged
			// columns keep is_geometry true but are not reported.
			if (isGeom && geometryColumn == null) {
				geometryColumn = name;
			}

			ObjectNode col = MAPPER.createObjectNode();
			col.put("name", name);
			col.put("type", sqlType);
			col.put("java_type", javaType);
			// Unknown nullability counts as nullable; only columnNoNulls gives false.
			col.put("nullable", md.isNullable(i) != ResultSetMetaData.columnNoNulls);
			col.put("is_geometry", isGeom);
			col.put("ordinal", i);
			columns.add(col);
		}

		ArrayNode rowNodes = MAPPER.createArrayNode();
		int count = 0;
		boolean truncated = false;
		// next() is called before the cap check, so with max 3 a fourth row (allowed by the max+1
		// statement cap) sets truncated; exactly 3 rows leave truncated false.
		while (rs.next()) {
			if (count >= max) {
				truncated = true;
				break;
			}
			ObjectNode row = MAPPER.createObjectNode();
			for (int i = 1; i <= cols; i++) {
				Object raw = readCellValue(rs, i, columns.get(i - 1).path("is_geometry").asBoolean(false));
				// Rows are keyed by column name, so when two columns share a name the later value
				// overwrites the earlier one in the row.
				putJsonValue(row, colNamesOrdered.get(i - 1), raw);
			}
			rowNodes.add(row);
			count++;
		}

		// At least one row is needed to sample; the matching descriptor is then marked
		// is_geometry.
		if (geometryColumn == null && count > 0) {
			geometryColumn = detectGeometryFromRows(columns, rowNodes);
			if (geometryColumn != null) {
				for (int i = 0; i < columns.size(); i++) {
					ObjectNode c = (ObjectNode) columns.get(i);
					if (geometryColumn.equals(c.path("name").asText()))
						c.put("is_geometry", true);
				}
			}
		}

		ObjectNode out = MAPPER.createObjectNode();
		out.put("engine", language);
		out.set("columns", columns);
		out.set("rows", rowNodes);
		// Counts returned rows only, never more than max, not the query's full size.
		out.put("total_rows", count);
		out.put("truncated", truncated);
		if (geometryColumn != null) {
			out.put("geometry_column", geometryColumn);
			out.put("spatial_capable", true);
		} else {
			out.put("spatial_capable", false);
		}
		return out;
	}

	/**
	 * Reads one cell; geometry columns and PostgreSQL geometry/geography objects
	 * are returned as their textual representation.
	 */
	private static Object readCellValue(ResultSet rs, int idx, boolean isGeom) throws SQLException {
		// For geometry columns the text form is tried first; a null string with wasNull means SQL
		// NULL, otherwise the code falls through to getObject.
		if (isGeom) {
			String text = rs.getString(idx);
			if (text != null)
				return text;
			if (rs.wasNull())
				return null;
		}
		Object v = rs.getObject(idx);
		if (v == null)
			return null;
		Class<?> cls = v.getClass();
		// Matched by class name and read through reflection, so no compile-time dependency on the
		// PostgreSQL driver is needed.
		if ("org.postgresql.util.PGobject".equals(cls.getName())) {
			try {
				Object typeObj = cls.getMethod("getType").invoke(v);
				Object valObj = cls.getMethod("getValue").invoke(v);
				String type = typeObj == null ? "" : String.valueOf(typeObj).toLowerCase(Locale.ROOT);
				if (type.contains("geometry") || type.contains("geography") || isGeom) {
					return valObj == null ? null : String.valueOf(valObj);
				}
				// Other PGobject types are returned unchanged; putJsonValue then writes their
				// String.valueOf form.
				return v;
			} catch (ReflectiveOperationException ignore) {
				return v;
			}
		}
		return v;
	}

	/**
	 * Returns the first column whose type or name marks it as geometry, or whose
	 * sampled values (up to 25 rows) look like WKT/EWKT/GeoJSON/hex geometry.
	 */
	private static String detectGeometryFromRows(ArrayNode columns, ArrayNode rows) {
		// Only the first 25 rows are sampled per column; e.g. 100 rows gives 25, 4 rows gives 4.
		int sampleSize = Math.min(rows.size(), 25);
		for (int ci = 0; ci < columns.size(); ci++) {
			ObjectNode col = (ObjectNode) columns.get(ci);
			String name = col.path("name").asText("");
			if (isGeometry(col.path("type").asText(""), name))
				return name;
			int hits = 0;
			for (int ri = 0; ri < sampleSize; ri++) {
				JsonNode cell = rows.get(ri).path(name);
				String text = cell.asText(null);
				if (looksLikeGeometryText(text))
					hits++;
			}
			// A single matching sample is enough to pick the column, and columns are tried left to
			// right.
			if (hits > 0)
				return name;
		}
		return null;
	}

	private static boolean looksLikeGeometryText(String s) {
		if (s == null)
			return false;
		String t = s.trim();
		if (t.isEmpty())
			return false;
		String up = t.toUpperCase(Locale.ROOT);
		// Upper-casing lets lowercase WKT match; MULTI covers every multi-part type, and SRID=
		// catches EWKT.
		if (up.startsWith("POINT") || up.startsWith("LINESTRING") || up.startsWith("POLYGON") || up.startsWith("MULTI")
				|| up.startsWith("GEOMETRYCOLLECTION") || up.startsWith("SRID="))
			return true;
		// Any JSON object text with a "type" key counts as GeoJSON.
		if (t.startsWith("{") && t.contains("\"type\""))
			return true;
		// Hex geometry must be even length, at least 18 hex digits and start with 00 or 01; e.g.
		// 0101000000 followed by more hex passes.
		if (t.length() >= 18 && t.length() % 2 == 0 && t.matches("(?i)[0-9a-f]+")) {
			if (t.startsWith("00") || t.startsWith("01"))
				return true;
		}
		return false;
	}

	/**
	 * Declared report parameters are added first, in declaration order, then every supplied entry
	 * either overwrites a declared one's value or is added as system-defined with its value's
	 * runtime class.
	 */
	private static Map<String, JRValueParameter> buildValueParameters(JasperReport jr, Map<String, Object> paramValues) {
		Map<String, JRValueParameter> out = new LinkedHashMap<String, JRValueParameter>();

		JRParameter[] declared = jr.getParameters();
		if (declared != null) {
			for (JRParameter p : declared) {
				if (p == null)
					continue;
				String name = p.getName();
				// A declared collection parameter with no supplied key gets an empty list; an
				// explicit null supplied by the caller stays null.
				Object value = paramValues.containsKey(name) ? paramValues.get(name) : null;
				if (value == null && !paramValues.containsKey(name) && p.getValueClass() != null
						&& Collection.class.isAssignableFrom(p.getValueClass())) {
					value = new ArrayList<Object>();
				}
				Class<?> cls = p.getValueClass() != null ? p.getValueClass() : Object.class;
				out.put(name, new SimpleValueParameter(name, cls, value, p.isSystemDefined()));
			}
		}
		// This pass also adds entries the report does not declare, such as the connection and row
		// cap.
		for (Map.Entry<String, Object> e : paramValues.entrySet()) {
			if (out.containsKey(e.getKey())) {
				out.get(e.getKey()).setValue(e.getValue());
			} else {
				Object v = e.getValue();
				// A null value falls back to Object as its class.
				Class<?> cls = v != null ? v.getClass() : Object.class;
				out.put(e.getKey(), new SimpleValueParameter(e.getKey(), cls, v, true));
			}
		}
		return out;
	}

	/**
	 * Checks run in order: a geometry SQL type name, then the driver's class name unless it is
	 * Object, then the JDBC type code, then substrings of the SQL type name; e.g. type OTHER named
	 * "int8" with no class name gives Long.
	 */
	private static String mapJavaType(int jdbcType, String sqlTypeName, String className) {
		String st = sqlTypeName == null ? "" : sqlTypeName.toLowerCase(Locale.ROOT);
		// An empty column name is passed so only the SQL type name can mark geometry here.
		if (isGeometry(sqlTypeName, ""))
			return "org.postgis.Geometry";
		if (className != null && !className.isEmpty() && !className.equals("java.lang.Object"))
			return className;
		switch (jdbcType) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			return "java.lang.Integer";
		case Types.BIGINT:
			return "java.lang.Long";
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.DOUBLE:
			return "java.lang.Double";
		case Types.REAL:
		case Types.FLOAT:
			return "java.lang.Float";
		case Types.BOOLEAN:
		case Types.BIT:
			return "java.lang.Boolean";
		case Types.DATE:
			return "java.sql.Date";
		case Types.TIME:
		case Types.TIME_WITH_TIMEZONE:
			return "java.sql.Time";
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "java.sql.Timestamp";
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return "[B";
		default:
			// Substring tests run in this order, so any name containing "int" maps to Long before
			// the numeric and boolean tests.
			if (st.contains("int"))
				return "java.lang.Long";
			if (st.contains("float") || st.contains("double") || st.contains("numeric") || st.contains("decimal"))
				return "java.lang.Double";
			if (st.contains("bool"))
				return "java.lang.Boolean";
			return "java.lang.String";
		}
	}

	private static boolean isGeometry(String sqlTypeName, String columnName) {
		String st = sqlTypeName == null ? "" : sqlTypeName.toLowerCase(Locale.ROOT);
		if (st.contains("geometry") || st.contains("geography"))
			return true;
		String cn = columnName == null ? "" : columnName.toLowerCase(Locale.ROOT);
		// Names must match exactly after lower-casing, except for the _geom and _geometry suffix
		// tests.
		return cn.equals("geometry") || cn.equals("geom") || cn.equals("shape") || cn.equals("the_geom")
				|| cn.equals("wkb_geometry") || cn.equals("geog") || cn.equals("geography") || cn.equals("location")
				|| cn.equals("way") || cn.endsWith("_geom") || cn.endsWith("_geometry");
	}

	/** Writes a cell value into the row node; byte arrays are Base64-encoded, unknown types use their string form. */
	private static void putJsonValue(ObjectNode node, String key, Object value) {
		if (value == null) {
			// Null values become explicit JSON nulls so every row has every column key.
			node.putNull(key);
			return;
		}
		if (value instanceof Boolean)
			node.put(key, (Boolean) value);
		else if (value instanceof Integer)
			node.put(key, (Integer) value);
		else if (value instanceof Long)
			node.put(key, (Long) value);
		else if (value instanceof Short)
			node.put(key, ((Short) value).intValue());
		else if (value instanceof Byte)
			node.put(key, ((Byte) value).intValue());
		else if (value instanceof Float)
			node.put(key, ((Float) value).doubleValue());
		else if (value instanceof Double)
			node.put(key, (Double) value);
		else if (value instanceof BigDecimal)
			node.put(key, ((BigDecimal) value).doubleValue());
		else if (value instanceof Number)
			node.put(key, ((Number) value).doubleValue());
		else if (value instanceof byte[])
			node.put(key, Base64.getEncoder().encodeToString((byte[]) value));
		else
			node.put(key, String.valueOf(value));
	}

	/**
	 * Minimal mutable {@link JRValueParameter} handed to the
	 * {@link net.sf.jasperreports.engine.query.JRQueryExecuter}.
	 */
	private static final class SimpleValueParameter implements JRValueParameter {
		/**
		 * Name, class and system flag are fixed at construction; only value changes, through
		 * setValue in buildValueParameters.
		 */
		private final String name;
		private final Class<?> valueClass;
		private final boolean systemDefined;
		private Object value;

		SimpleValueParameter(String name, Class<?> valueClass, Object value, boolean systemDefined) {
			this.name = name;
			// A null class falls back to Object so getValueClassName never dereferences null.
			this.valueClass = valueClass != null ? valueClass : Object.class;
			this.value = value;
			this.systemDefined = systemDefined;
		}

		@Override
		public Object getValue() {
			return value;
		}

		@Override
		public void setValue(Object value) {
			this.value = value;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getDescription() {
			return null;
		}

		@Override
		public void setDescription(String description) {
		}

		@Override
		public Class<?> getValueClass() {
			return valueClass;
		}

		@Override
		public String getValueClassName() {
			return valueClass.getName();
		}

		@Override
		public boolean isSystemDefined() {
			return systemDefined;
		}

		@Override
		public boolean isForPrompting() {
			// Every parameter not marked system-defined reports itself as for prompting.
			return !systemDefined;
		}

		@Override
		public ParameterEvaluationTimeEnum getEvaluationTime() {
			return ParameterEvaluationTimeEnum.EARLY;
		}

		@Override
		public JRExpression getDefaultValueExpression() {
			return null;
		}

		@Override
		public Class<?> getNestedType() {
			return null;
		}

		@Override
		public String getNestedTypeName() {
			return null;
		}

		@Override
		public boolean hasProperties() {
			return false;
		}

		@Override
		public JRPropertiesMap getPropertiesMap() {
			// Returns a fresh empty map on each call, so properties added to it are not kept.
			return new JRPropertiesMap();
		}

		@Override
		public JRPropertiesHolder getParentProperties() {
			return null;
		}

		@Override
		public Object clone() {
			// The copy shares the same value object rather than copying it.
			return new SimpleValueParameter(name, valueClass, value, systemDefined);
		}
	}
}
