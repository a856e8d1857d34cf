/*
 * Builds an SQL statement from fragments, binds named parameters and maps result rows onto Java
 * objects. Fragments passed to add() go through dynamic rules: pending keywords such as a held
 * WHERE are flushed, and a repeated keyword or an AND/OR right after WHERE is dropped, so
 * conditional fragments can be chained; the other builder methods append raw text. prepare()
 * expands repeaters, runs key pre-queries that write into the parameter object, turns :name
 * placeholders into ? and binds each by nested property lookup with TypeHandler conversion, all on
 * the thread-local Connection. rows() and first() convert each row through the Mapper plus
 * automapped columns, while insert, update and delete return update counts.
 */
package no.cylatra.query;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import no.cylatra.query.typehandler.TypeHandler;
import no.cylatra.query.typehandler.TypeMap;

import org.apache.commons.beanutils.BeanUtilsBean2;
import org.apache.commons.beanutils.NestedNullException;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An SQL query builder and mapper.
 *
 * Builds sql based on fragments and maps result to java classes.
 *
 * @param <T> the type of the result set.
 */
public class Query<T> {

	private static Logger logger = LoggerFactory.getLogger(Query.class);

	/**
	 * Some keywords for dynamic statements.
	 */
	public static final String SPACE = " ";

	public static final String SELECT = "SELECT";
	public static final String FROM = "FROM";
	public static final String WHERE = "WHERE";
	public static final String AND = "AND";
	public static final String OR = "OR";
	public static final String HAVING = "HAVING";
	public static final String GROUP = "GROUP";
	/**
	 * Leading words dropped from a fragment that directly follows WHERE.
	 */
	public static final List<String> DISCRIMINATORS = Arrays.asList(AND, OR);
	/**
	 * First words that do not flush pending dynamics, so a held WHERE is not emitted in front of
	 * GROUP BY or HAVING.
	 */
	public static final List<String> NON_DISCRIMINATORS = Arrays.asList(HAVING,
	        GROUP);

	/**
	 * Keywords queued by dynamic() and where(), emitted in order by the next add() call that
	 * flushes them; never emitted if no such call follows.
	 */
	private List<String> dynamics = new ArrayList<String>();
	/**
	 * The repeater at index i belongs to the placeholder #repeater(i+1)#.
	 */
	private List<Repeater> repeaters = new ArrayList<Repeater>();
	
	/**
	 * Connection used by every prepare() on the current thread, including key pre-queries; the
	 * caller must set it beforehand, and nothing here closes it.
	 */
	public static final ThreadLocal<Connection> connection = new ThreadLocal<Connection>();

	/**
	 * Named placeholder: a colon followed by letters, digits, dots, underscores or hyphens, e.g.
	 * :user.id.
	 */
	private static final Pattern STATEMENT_PARAMETERS = Pattern
	        .compile(":([a-zA-Z0-9\\._-]+)");
	
	/**
	 * Matches a whole fragment that contains a :name[] collection placeholder.
	 */
	private static final Pattern COLLECTION_PARAMETER = Pattern.compile(".*:([a-zA-z0-9\\._-]+\\[\\]).*");

	/**
	 * Shared BeanUtils accessor for reading and writing nested parameter and result properties.
	 */
	public static final PropertyUtilsBean propertyUtils = BeanUtilsBean2
	        .getInstance().getPropertyUtils();

	private StringBuilder statement = new StringBuilder();
	/**
	 * A HashMap until param(Object) replaces it with any bean or map; names resolve against
	 * whatever object is here when prepare() runs.
	 */
	private Object parameters = new HashMap<String, Object>();
	/**
	 * Explicit java.sql.Types codes per parameter name, taking precedence over a handler's SQL
	 * type.
	 */
	private Map<String, Integer> parameterMappings = new HashMap<String, Integer>();
	/**
	 * Property name mapped to the pre-query SQL that prepare() runs to fill that property.
	 */
	private Map<String, String> keyStatements = new HashMap<String, String>();

	private Mapper<T> mapper;
	
	/**
	 * Result metadata and column-index cache for convertRow, filled lazily from the first
	 * ResultSet and never reset.
	 */
	private ResultSetMetaData resultSetMetaData;
	private Map<String, Integer> columnIndexes;
	
	public Query(String sql) {
		add(sql);
	}

	public Query() {
	}
	
	@Override
	public String toString() {
	    return super.toString();
	}

	public static <T> Query<T> create(Class<? extends T> resultClass,
	        String sql) {
		return Query.<T>create(resultClass).add(sql);
	}

	public static <T> Query<T> create(Class<? extends T> resultClass) {
		return new Query<T>().resultClass(resultClass);
	}

	public static <T> Query<T> create() {
		return new Query<T>();
	}

	@SuppressWarnings("unchecked")
	public static <T> Query<T> create(String... sqls) {
		Query q = new Query<T>();
		for (String sql : sqls) {
			q.add(sql);
		}
		return q;
	}

	@SuppressWarnings("unchecked")
	public static <T> Query<T> create(Mapper mapper, String... sqls) {
		Query q = new Query<T>();
		for (String sql : sqls) {
			q.add(sql);
		}
		q.mapper(mapper);
		return q;
	}

	public Query<T> add(String... sqls) {
		for (String sql : sqls) {
			add(sql);
		}
		return this;
	}

	/**
	 * The first word of the fragment, upper-cased, decides what happens. Example: after where(),
	 * add("AND a = :a") flushes WHERE and drops the AND, giving " WHERE a = :a"; a following
	 * add("AND b = :b") gives " AND b = :b". Null or empty input is ignored.
	 */
	public Query<T> add(String sql) {
		if (sql == null || sql.length() == 0) {
			return this;
		}

		// The word is taken before trimming, so a fragment with no space, or with a leading space,
		// gives an empty word that flushes dynamics but matches no keyword.
		String nextElement = sql.substring(0, Math.max(0, sql.indexOf(SPACE)))
		        .toUpperCase();

		while (!dynamics.isEmpty()
		        && !NON_DISCRIMINATORS.contains(nextElement)) {
			statement.append(SPACE).append(dynamics.remove(0));
		}

		int length = statement.length();

		// The very first fragment is appended as is, with no leading space and no keyword removal.
		if (length > 0) {
			sql = sql.trim();

			// Single-word fragments skip keyword removal.
			if (sql.contains(SPACE)) {
				String lastElement = statement.toString()
				        .substring(Math.max(0, statement.lastIndexOf(SPACE) + 1))
				        .toUpperCase();

				// Compares against the last space-separated token of the statement, so a fragment
				// "AND x = 1" after a statement ending in AND loses its AND.
				boolean removeNextElement = lastElement.equals(nextElement);

				if (!removeNextElement) {
					removeNextElement = lastElement.equals(WHERE)
					        && DISCRIMINATORS.contains(nextElement);
				}

				if (removeNextElement) {
					sql = sql.substring(nextElement.length()).trim();
				}
			}

			statement.append(SPACE);
		}

		statement.append(sql);

		return this;
	}

	/**
	 * Get a sequence value and set it on the parameters before querying. Use
	 * sparingly.
	 * 
	 * @param property the property to set on the java object when inserting.
	 * @param sequence the sequence name
	 * @return
	 */
	public Query<T> sequence(String property, String sequence) {
		// Registers a key pre-query that selects the sequence's next value, run by prepare().
		return key(property, "SELECT nextval('" + sequence + "')");
	}
	
	/**
	 * Allows execution of pre-queries to get the key for the object
	 * and set it on the parameters before inserting. Discouraged.
	 * 
	 * @param property the key field.
	 * @param sql the sql to retrieve the key (needs to be unique)
	 * @return
	 */
	public Query<T> key(String property, String sql) {
		keyStatements.put(property, sql);
		return this;
	}

	public Query<T> mapper(Mapper mapper) {
		this.mapper = mapper;
		return this;
	}

	/**
	 * Map the result to one big fat java object.
	 * 
	 * Automatically sets all values of the result to the object.
	 * 
	 * @param resultClass
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public Query<T> resultClass(Class resultClass) {
		// Replaces any mapper with a lenient, automapping one, so unmapped columns are set on
		// properties named like the column.
		this.mapper = new Mapper<T>(resultClass, false).lenient().automap(true);
		return this;
	}

	/**
	 * Conditionally add an SQL fragment.
	 * 
	 * @param condition
	 *            true or false
	 * @param sql
	 *            SQL fragments
	 * @return this
	 */
	public Query<T> addIf(Boolean condition, String sql) {
		// A null condition throws on unboxing; the same holds for the other Boolean-taking
		// methods.
		if (condition) {
			add(sql);
		}
		return this;
	}

	public Query<T> andIf(Boolean condition, String sql) {
		if (condition) {
			add(AND + SPACE + sql);
		}
		return this;
	}

	public Query<T> and(String sql) {
		return add(AND + SPACE + sql);
	}

	/**
	 * Appends directly, bypassing the dynamic rules of add(), and leaves a trailing space for the
	 * next fragment.
	 */
	public Query<T> select(String sql) {
		statement.append(SELECT + SPACE + sql + SPACE);
		return this;
	}

	public static <E> Query<E> select(Mapper<E> mapper) {
		Query<E> q = Query.<E> create().mapper(mapper);

		// The mapper's select text is appended raw, so the statement starts with it.
		q.statement.append(mapper.select());

		return q;
	}

	public static <E> Query<E> select(Mapper<E> mapper, String sql) {
		Query<E> q = Query.<E> create().mapper(mapper);

		q.statement.append(mapper.select());

		q.add(sql);

		return q;
	}

	/**
	 * Generate a statement for find by id
	 * 
	 * @param <E>
	 * @param mapper
	 * @param id
	 * @return
	 */
	public static <E> Query<E> byId(Mapper<E> mapper, Object id) {
		Query<E> q = Query.<E> create().mapper(mapper);

		q.statement.append(mapper.select());

		// WHERE is appended directly, then the id goes into the default parameter map under "id".
		q.where(mapper.getTablename() + "." + mapper.getIdMapping().getColumn()
		        + " = " + ":id");

		q.param("id", id);

		return q;
	}

	/**
	 * Build statements like: findBy<Property>(args ...)
	 * 
	 * @param <E>
	 * @param mapper
	 * @param by
	 * @param args
	 * @return
	 */
	public static <E> Query<E> by(Mapper<E> mapper, String by, Object... args) {
		// For "NameAndAge", the properties name and age are looked up in the mapper, and each adds
		// table.column = :column through and(), bound to the argument at the same position; the
		// held WHERE swallows the first AND.
		Query<E> q = Query.<E> create().mapper(mapper);

		q.statement.append(mapper.select());
		q.where();

		String[] bys = by.split("And");

		// Arguments pair with properties by position, so the counts must match.
		if (bys.length != args.length) {
			throw new QueryException("Found " + bys.length
			        + " property arguments but " + args.length
			        + " actual arguments!");
		}

		for (int i = 0; i < bys.length; i++) {
			// Lower-cases only the first letter, e.g. "FirstName" becomes firstName.
			String property = bys[i].substring(0, 1).toLowerCase()
			        + bys[i].substring(1);

			Mapping mapping = mapper.getMappings().get(property);

			if (mapping == null) {
				throw new QueryException(mapper.getClass().getSimpleName()
				        + " does not contain a property called " + property);
			}

			q.and(mapper.getTablename() + "." + mapping.getQualifiedColumn()
			        + " = " + ":" + mapping.getQualifiedColumn());

			q.param(mapping.getQualifiedColumn(), args[i]);
		}

		return q;
	}

	public Query<T> select() {
		statement.append("SELECT * ");
		return this;
	}

	/**
	 * Adds no leading space, relying on the preceding text ending in one, as select() leaves it.
	 */
	public Query<T> from(String sql) {
		statement.append(FROM + SPACE + sql);
		return this;
	}

	/**
	 * Appends raw, without surrounding spaces and outside the dynamic rules.
	 */
	public Query<T> addEnclosed(String sql) {
		statement.append("(" + sql + ")");
		return this;
	}

	public Query<T> andEnclosed(String sql) {
		return add("AND (" + sql + ")");
	}

	public Query<T> andEnclosedIf(Boolean condition, String sql) {
		return addIf(condition, "AND (" + sql + ")");
	}

	/**
	 * Appends raw, without surrounding spaces.
	 */
	public Query<T> leftJoin(String tableJoin, String onStatement) {
		statement.append("LEFT JOIN " + tableJoin + " ON " + onStatement);
		return this;
	}

	public Query<T> addUnless(Boolean condition, String sql) {
		if (!condition) {
			add(sql);
		}
		return this;
	}

	public Query<T> andUnless(Boolean condition, String sql) {
		if (!condition) {
			add(AND + SPACE + sql);
		}

		return this;
	}

	@SuppressWarnings("unchecked")
	public Query<T> param(String name, Object param) {
		if (parameters instanceof Map) {
			((Map) parameters).put(name, param);
		} else {
			try {
				propertyUtils.setNestedProperty(parameters, name, param);
			} catch (Exception e) {
				throw new QueryException("Cannot set parameter " + name
				        + " on parameter object " + parameters, e);
			}
		}
		return this;
	}

	/**
	 * Pass a complex parameter object.
	 * 
	 * None dot sql parameters will be resolved by the property utils. If map
	 * parameters don't contain a '.', you can still pass maps. In which case
	 * you don't have to call the param method each time.
	 * 
	 * @param param
	 * @return
	 */
	public Query<T> param(Object param) {
	    // Replaces the parameter object, so values from earlier param(name, value) calls are
	    // dropped.
	    parameters = param;
		return this;
	}

	/**
	 * Adds a parameter together with an explicit SQL type.
	 * 
	 * Nested parameter names are not supported here; set the nested param
	 * with param(name, value) and its type with paramMapping(name, type).
	 * 
	 * @param name
	 * @param param
	 * @param targetSqlType
	 * @return
	 */
	public Query<T> param(String name, Object param, Integer targetSqlType) {
		if (name.contains(".")) {
			throw new RuntimeException(
			        "Cannot add nested param with targetSqlType, add mapping separately");
		}

		param(name, param);
		paramMapping(name, targetSqlType);

		return this;
	}

	public Query<T> paramMapping(String name, Integer targetSqlType) {
		parameterMappings.put(name, targetSqlType);
		return this;
	}

	/**
	 * The returned statement belongs to the caller, who must close it. Each :name occurrence
	 * becomes one ? in order, so a name used twice is bound twice.
	 */
	public PreparedStatement prepare() throws SQLException {
		String sql = statement.toString();

		// Repeaters are expanded first because they write the indexed parameters (name0, name1,
		// ...) into the map and rewrite the placeholders that the parameter scan below must see.
		if (!repeaters.isEmpty()) {
			for (int i = 0; i < repeaters.size(); i++) {
				sql = sql.replace("#repeater" + (i + 1) + "#", processRepeater(repeaters.get(i)));
			}
		}

        // Collapses every whitespace run to one space, including runs inside fragments.
        sql = sql.replaceAll("\\s+", " ");
		
		if (logger.isDebugEnabled()) {			
			logger.debug("Raw: " + sql);
		}
		
		// Each key pre-query runs before binding. The first column of its first row is written to
		// the named property of the parameter object, so a sequence value becomes the bound id; an
		// empty result leaves the property unchanged.
		for (Map.Entry<String, String> keyEntry : keyStatements.entrySet()) {
			try (PreparedStatement stmt = connection.get().prepareStatement(keyEntry.getValue());
			        ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					try {
						Object resultObject = rs.getObject(1);
						
						populateJavaObject(parameters, keyEntry.getKey(), resultObject);
					} catch(Exception e) {
						throw new QueryException("Failed to set result from key query " + keyEntry.getKey(), e);
					}
				}
			}
		}

		// Names are collected before placeholders are replaced; list order gives the JDBC
		// parameter index.
		List<String> stmtParams = getStatementParameters(sql);

		sql = replacePlaceholders(sql);

        PreparedStatement stmt = connection.get().prepareStatement(sql);

		for (int i = 0; i < stmtParams.size(); i++) {
			String parameterName = stmtParams.get(i);
			int parameterIndex = i + 1;

			// first check if there is a mapping for the parameter set on the
			// query
			Integer targetSqlType = parameterMappings.get(parameterName);

			// retrieve the object referred to via the nested properties
			Object object;

			try {
				// Dotted names walk nested properties, e.g. user.id reads the id of the user
				// property; a null link in the path binds as null instead of failing.
				object = propertyUtils.getNestedProperty(parameters, parameterName);
			} catch (NestedNullException e) {
				object = null;
			} catch (Exception e) {
				throw new QueryException("Failed to retrieve property " + parameterName, e);
			}

			// set the parameter value to the object so we can change it
			// potentially
			Object converted = object;

			try {
				// retrieve the property and set the object
				Class javaClass = getPropertyType(parameters, parameterName);
				
				// A handler found for the property's type converts non-null values and supplies
				// the SQL type unless paramMapping set one.
				TypeHandler typeHandler = TypeMap.getHandler(javaClass, null);
				if (typeHandler != null) {
					if (converted != null) {
                        converted = typeHandler.convertParameter(converted);
					}

					// if the user hasn't manually set a jdbc type, use the converter
					if (targetSqlType == null) {
                        targetSqlType = typeHandler.sqlType();
					}
				}
			} catch (Exception ex) {
                ex.printStackTrace();
                // the property type may not be resolvable; the value and type are kept as they are
			}

			

			// setNull needs an SQL type, from paramMapping or a handler; without one the binding
			// fails.
			if (converted == null) {
			    if (targetSqlType == null) {
			        throw new QueryException("Don't know how to set " + parameterName + " to null, " +
			                "because no type can be inferred. Add typehandler or a parameter mapping for the property.");
			    }
				stmt.setNull(parameterIndex, targetSqlType);
			} else {
				if (targetSqlType != null) {
					// and a target field - sql type mapping
					stmt.setObject(parameterIndex, converted, targetSqlType);
				} else {
					// and no target field - sql type mapping
					stmt.setObject(parameterIndex, converted);
				}
			}
            
		}

		if (logger.isDebugEnabled()) {
			logger.debug(stmt.toString());
		}

		return stmt;
	}

	/**
	 * Replaces every named placeholder with ?, matching the order produced by
	 * getStatementParameters.
	 */
	private static String replacePlaceholders(String sql) {
		Matcher m = STATEMENT_PARAMETERS.matcher(sql);
		return m.replaceAll("?");
	}

	private List<String> getStatementParameters(String sql) {
		List<String> statementParameters = new ArrayList<String>();
		Matcher m = STATEMENT_PARAMETERS.matcher(sql);

		while (m.find()) {
			statementParameters.add(m.group(1));
		}

		return statementParameters;
	}

	/**
	 * Writes one value into a possibly nested property, creating missing parents through
	 * getPropertyType. An unknown property type gets the raw value with failures ignored, and a
	 * null value is set directly. Otherwise a TypeHandler chosen by property type and value class
	 * converts the value; without one the raw value is set, and failures are rethrown only when
	 * the mapper is strict.
	 */
	private void populateJavaObject(Object javaObject, String property,
	        Object resultObject) throws InvocationTargetException,
	        NoSuchMethodException, IllegalAccessException {

		Class javaClass = getPropertyType(javaObject, property);

		if (javaClass == null) {
			try {
				propertyUtils.setNestedProperty(javaObject, property,
				        resultObject);
			} catch (Exception ignored) {
			    // nop
			}
		} else if (resultObject == null) {
			propertyUtils.setNestedProperty(javaObject, property, null);
		} else {
			TypeHandler handler = TypeMap.getHandler(javaClass,
			        resultObject.getClass());

			if (handler == null) {
				try {
					propertyUtils.setNestedProperty(javaObject, property,
					        resultObject);
				} catch (Exception ex) {
					if (mapper != null && mapper.getStrict()) {
						throw new QueryException(ex);
					}
				}
			} else {
				Object converted = handler.convertResult(resultObject);
				propertyUtils.setNestedProperty(javaObject, property, converted);
			}
		}
	}

	/**
	 * Walks a dotted path recursively, creating each null link; for "address.city" it ensures
	 * address on object, then city on that address. The last segment is created too, so
	 * getPropertyType passes only the parent path.
	 */
	public static void ensureObjectsCreated(Object object, String property)
	        throws InvocationTargetException, NoSuchMethodException,
	        IllegalAccessException {
		if (property.contains(".")) {
			String firstLevel = property.substring(0, property.indexOf("."));
			Object created = createProperty(object, firstLevel);

			ensureObjectsCreated(created,
			        property.substring(firstLevel.length() + 1));
		} else {
			createProperty(object, property);
		}

	}

	/**
	 * Returns the current value, or instantiates the declared type through its no-argument
	 * constructor and stores it; an unresolvable type or a failed instantiation raises
	 * QueryException.
	 */
	private static Object createProperty(Object object, String createProperty)
	        throws IllegalAccessException, InvocationTargetException,
	        NoSuchMethodException {
		Object propertyValue = propertyUtils.getNestedProperty(object,
		        createProperty);

		if (propertyValue != null) {
			return propertyValue;
		}

		Class propertyClass = propertyUtils.getPropertyType(object,
		        createProperty);

		if (propertyClass == null) {
			throw new QueryException(
			        "Unable to instantiate parent property " + createProperty
			                + " on " + object);
		}

		try {
			Object created = propertyClass.newInstance();
			propertyUtils.setNestedProperty(object, createProperty, created);
			return created;
		} catch (InstantiationException e) {
			throw new QueryException("Unable to instantiate parent property "
			        + createProperty + " on " + object, e);
		}
	}

	/**
	 * Builds one result object: explicit mappings first, then, when automap is on, every column
	 * the mapper does not claim, set under its column name.
	 */
	private T convertRow(ResultSet rs) throws SQLException {
		if (mapper == null) {
			// Without a mapper, a lenient automapping mapper over HashMap is created and kept for
			// later rows.
			mapper = new Mapper<T>(HashMap.class).lenient().automap(true);
		}

		try {
			T root = (T) mapper.getResultClass().newInstance();

			for (Mapping mapping : mapper.getMappings().values()) {
				try {
					// A mapping without an SQL type takes it from the metadata on first use, found
					// through lower-cased column names, so the qualified column must match in
					// lower case. The type is stored on the mapping, so later rows skip this step.
					if (mapping.getSqlType() == null) {
						Integer idx = getColumnIndexes(rs).get(mapping.getQualifiedColumn());
						mapping.setSqlType(getResultSetMetaData(rs).getColumnType(idx));
					}
					
					Object resultObject = mapping.getResultObject(rs);
					populateJavaObject(root, mapping.getProperty(),
					        resultObject);
				} catch (Exception ex) {
					// possible column exceptions really get out here.
					if (mapper.getStrict()) {
						throw ex;
					}
				}
			}

			if (mapper.getAutomap()) {
				getResultSetMetaData(rs);
				int columnCount = resultSetMetaData.getColumnCount();

				for (int i = 0; i < columnCount; i++) {
					int columnIndex = i + 1;
					String columnName = resultSetMetaData
					        .getColumnName(columnIndex);

					// Columns already covered by a mapping are not set a second time.
					if (!mapper.containsColumn(columnName)) {
						Object resultObject = rs.getObject(columnIndex);
						populateJavaObject(root, columnName, resultObject);
					}
				}
			}

			return root;
		} catch (Exception ex) {
			throw new QueryException(ex);
		}
	}

	/**
	 * Maps each lower-cased column name to its 1-based index, built once per Query.
	 */
	private Map<String, Integer> getColumnIndexes(ResultSet rs) throws SQLException {
		if (columnIndexes == null) {
			columnIndexes = new HashMap<String, Integer>();
			for (int i = 0; i < getResultSetMetaData(rs).getColumnCount(); i++) {
				columnIndexes.put(getResultSetMetaData(rs).getColumnName(i + 1)
						.toLowerCase(), (i + 1));
			}
		}
		
		return columnIndexes;

	}

	private ResultSetMetaData getResultSetMetaData(ResultSet rs)
			throws SQLException {

		if (resultSetMetaData == null) {
			resultSetMetaData = rs.getMetaData();
		}

		return resultSetMetaData;

	}

	/**
	 * Statement and result set are closed even when a row conversion throws.
	 */
	public List<T> rows() throws SQLException {
		List<T> rows = new ArrayList<T>();

		try (PreparedStatement stmt = prepare(); ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				rows.add(convertRow(rs));
			}
		}
		
		return rows;
	}

	/**
	 * Converts only the first row and returns null when there is none.
	 */
	public T first() throws SQLException {
		try (PreparedStatement stmt = prepare(); ResultSet rs = stmt.executeQuery()) {
			if (rs.next()) {
				return convertRow(rs);
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the update count, or 0 when the statement produced a result set; insert() and
	 * update() work the same way.
	 */
	public Integer delete() throws SQLException {
		try (PreparedStatement stmt = prepare()) {
			boolean isResultSet = stmt.execute();

			if (!isResultSet) {
				return stmt.getUpdateCount();
			}

			return 0;
		}
	}

	public Integer insert() throws SQLException {
		try (PreparedStatement stmt = prepare()) {
			boolean isResultSet = stmt.execute();

			if (!isResultSet) {
				return stmt.getUpdateCount();
			}

			return 0;
		}
	}

	public static Integer update(Mapper updateMap, Object param)
	        throws SQLException {
		// The whole object becomes the parameter source, so the mapper's :name placeholders read
		// its properties.
		return new Query<>(updateMap.update(null)).param(param).update();
	}

	public static Integer delete(Mapper deleteMap, Object param)
	        throws SQLException {
		return new Query<>(deleteMap.delete()).param(param).delete();
	}

	/**
	 * Each mapping with a sequence registers a key pre-query, so prepare() fetches the next value
	 * and writes it into that property of param before binding.
	 */
	public static <T> Integer insert(Mapper<T> insertMap, Object param)
	        throws SQLException {

		Query q = new Query<>(insertMap.insert()).param(param);

		for (Iterator<Mapping> iter = insertMap.getMappings().values().iterator(); iter
		        .hasNext();) {
			Mapping mapping = iter.next();
			if (mapping.getSequence() != null) {
                q.sequence(mapping.getProperty(), mapping.getSequence());
			}
		}

		return q.insert();
	}

	public Integer update() throws SQLException {
		try (PreparedStatement stmt = prepare()) {
			boolean isResultSet = stmt.execute();

			if (!isResultSet) {
			    return stmt.getUpdateCount();
			}

			return 0;
		}
	}

	/**
	 * Returns the executed statement unclosed, leaving its closing to the caller.
	 */
	public PreparedStatement execute() throws SQLException {
		PreparedStatement stmt = prepare();
		stmt.execute();
		return stmt;
	}

	public Query<T> where(String sql) {
		// Appended directly, outside the dynamic rules of add().
		statement.append(SPACE + WHERE + SPACE + sql);
		return this;
	}

	public Query<T> where() {
		// Holds WHERE back until add() gets a fragment not starting with HAVING or GROUP, so with
		// no conditions no WHERE appears.
		return dynamic(WHERE);
	}

	public Query<T> dynamic(String sql) {
		dynamics.add(sql);
		return this;
	}

	/**
	 * Falls back to the runtime class of the current value, e.g. for map entries, and returns null
	 * when neither type is known. Missing parents of a dotted path are instantiated along the way.
	 */
	private Class getPropertyType(Object object, String property)
	        throws InvocationTargetException, NoSuchMethodException,
	        IllegalAccessException {
		if (property.contains(".")) {
			// ensure transient objects are created.
			ensureObjectsCreated(object,
			        property.substring(0, property.lastIndexOf(".")));
		}

		Class propertyType = propertyUtils.getPropertyType(object, property);

		if (propertyType == null) {
			try {
				Object propertyValue = propertyUtils.getNestedProperty(object,
				        property);

				if (propertyValue == null) {
					return propertyType;
				} else {
					return propertyValue.getClass();
				}
			} catch (Exception ignored) {
			    // nop
				return propertyType;
			}
		} else {
			return propertyType;
		}
	}
	
	public Query<T> repeat(String conjunction, String sql) {
		return repeat(conjunction, "", sql);
	}

	public Query<T> repeat(String conjunction, String prepend, String sql) {
		repeaters.add(new Repeater(conjunction, prepend, sql));

		// The number equals the list size after adding, the 1-based position prepare() uses to
		// find this repeater.
		return add("#repeater" + repeaters.size() + "#");
	}

	/**
	 * Example: repeat("OR", "AND", "id = :ids[]") with ids = [5, 7] yields " AND id = :ids0 OR id
	 * = :ids1" and puts ids0 = 5 and ids1 = 7 into the map.
	 */
	private String processRepeater(Repeater repeater) {
		if (!(parameters instanceof Map)) {
			throw new QueryException("Parameters must be a map if you want to use repeat!");
		}

		Matcher m = COLLECTION_PARAMETER.matcher(repeater.getSql());

		if (!m.matches()) {
			throw new QueryException("Tried to repeat without repeating on a parameter");
		}

		// The greedy pattern picks the last :name[] in the fragment; stripping [] gives the
		// collection's parameter name.
		String parameter = m.group(1).replaceAll("\\[\\]$", "");

		Collection collection;

		try {
			collection = (Collection) propertyUtils.getNestedProperty(parameters, parameter);
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			// An unreadable property contributes no SQL.
			return "";
		} catch (ClassCastException ex) {
			throw new QueryException("Tried to repeat on parameter " + parameter + ", which is not a collection", ex);
		}

		// A null collection emits nothing; an empty one emits only the prepend text.
		if (collection == null)
			return "";

		StringBuilder s = new StringBuilder(" " + repeater.getPrepend() + " ");
		Map params = (Map) parameters;
		Object[] elements = collection.toArray();

		for (int i = 0; i < collection.size(); i++) {
			if (i > 0)
				s.append(" " + repeater.getConjunction() + " ");

			String parameterName = parameter + i;
			params.put(parameterName, elements[i]);
			// Rewrites each name[] in the fragment to the element's indexed name.
			String entrySql = repeater.getSql().replaceAll(parameter + "\\[\\]", parameterName);
			s.append(entrySql);
		}

		return s.toString();

	}

}
