/*
 * Keeps an ordered set of property-to-column mappings for one table and turns them into SQL text
 * for select, insert, update and delete. Mappings that carry a TableJoin are only read: select
 * pulls them from the joined table, and insert and update skip them. Placeholders are written as
 * ":" plus the property name, so the bean's properties fill the values, nested ones included, such
 * as :address.id. Update without a where clause and delete both find the row through the single ID
 * mapping.
 */
package no.cylatra.query;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * Maps the columns of a table, and of tables joined to it, to properties of a result class, and
 * builds the statements for it. Placeholders are property names, so they bind from the bean.
 *
 * @param <T> the result class.
 */
public class Mapper<T> {

    public enum MapType {
        ID, TABLE_COLUMN
    }

    private Class resultClass;
    /**
     * True unless the two-argument constructor or lenient() says otherwise; it is exposed through
     * getStrict.
     */
    private boolean strict;
    /**
     * False until automap(true) is called.
     */
    private boolean automap;
    private String tablename;
    /**
     * The LinkedHashMap keeps the map() call order, and that order becomes the column order of
     * every statement. Mapping the same property a second time replaces the earlier mapping but
     * keeps its position.
     */
    private Map<String, Mapping> mappings = new LinkedHashMap<String, Mapping>();

    public Mapper(Class resultClass) {
        this(resultClass, true);
    }

    public Mapper(Class resultClass, boolean strict) {
        this.resultClass = resultClass;
        this.strict = strict;
    }

    public Mapper<T> lenient() {
        this.strict = false;
        return this;
    }

    public Mapper<T> automap(boolean automap) {
        this.automap = automap;
        return this;
    }

    public Mapper<T> tablename(String tablename) {
        this.tablename = tablename;
        return this;
    }

    public Mapper<T> map(Mapping mapping) {
        mappings.put(mapping.getProperty(), mapping);
        return this;
    }

    public boolean getStrict() {
        return strict;
    }

    public boolean getAutomap() {
        return automap;
    }

    public Class getResultClass() {
        return resultClass;
    }

    public String getTablename() {
        return tablename;
    }

    public Map<String, Mapping> getMappings() {
        return mappings;
    }

    /**
     * Returns the first ID mapping in call order, or null when there is none.
     */
    public Mapping getIdMapping() {
        for (Mapping mapping : mappings.values()) {
            if (mapping.getMapType() == MapType.ID) {
                return mapping;
            }
        }
        return null;
    }

    public boolean containsColumn(String column) {
        for (Mapping mapping : mappings.values()) {
            if (mapping.getQualifiedColumn().equalsIgnoreCase(column)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A joined column is selected under its qualified column, which convertRow reads.
     */
    public String select() {
        StringJoiner columns = new StringJoiner(", ");
        // The set keeps a join once per TableJoin instance, so several mappings that share one
        // instance produce a single LEFT JOIN clause.
        Set<TableJoin> joins = new LinkedHashSet<TableJoin>();
        for (Mapping mapping : mappings.values()) {
            TableJoin join = mapping.getTableJoin();
            if (join == null) {
                // With the test's people() mapper, the unjoined columns come out as qt_person.id,
                // qt_person.name, qt_person.age and qt_person.address_id.
                columns.add(tablename + "." + mapping.getColumn());
            } else {
                columns.add(join.getAlias() + "." + mapping.getColumn() + " AS " + mapping.getQualifiedColumn());
                joins.add(join);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT " + columns + " FROM " + tablename);
        for (TableJoin join : joins) {
            // A LEFT JOIN keeps rows that have no match and gives them null in the joined columns,
            // as with Cid's street in the tests.
            sql.append(" LEFT JOIN " + join.getTable() + " " + join.getAlias() + " ON " + join.getOn());
        }
        return sql.toString();
    }

    public String insert() {
        StringJoiner columns = new StringJoiner(", ");
        StringJoiner values = new StringJoiner(", ");
        for (Mapping mapping : mappings.values()) {
            // A joined column belongs to another table, so it has no place in this insert.
            if (mapping.getTableJoin() == null) {
                columns.add(mapping.getColumn());
                values.add(":" + mapping.getProperty());
            }
        }
        // For people() this gives INSERT INTO qt_person (id, name, age, address_id) VALUES (:id,
        // :name, :age, :address.id).
        return "INSERT INTO " + tablename + " (" + columns + ") VALUES (" + values + ")";
    }

    /**
     * With a null where, the row is the one with the bean's id.
     */
    public String update(String where) {
        StringJoiner sets = new StringJoiner(", ");
        for (Mapping mapping : mappings.values()) {
            // The id column is left out of SET, so an update never changes a row's key.
            if (mapping.getTableJoin() == null && mapping.getMapType() != MapType.ID) {
                sets.add(mapping.getColumn() + " = :" + mapping.getProperty());
            }
        }
        // A non-null where is added as it is, after WHERE, and must carry its own placeholders.
        return "UPDATE " + tablename + " SET " + sets + " WHERE " + (where == null ? idCondition() : where);
    }

    public String delete() {
        return "DELETE FROM " + tablename + " WHERE " + idCondition();
    }

    /**
     * Requires an ID mapping: with none, getIdMapping returns null and this line throws a
     * NullPointerException.
     */
    private String idCondition() {
        Mapping id = getIdMapping();
        return id.getColumn() + " = :" + id.getProperty();
    }
}
