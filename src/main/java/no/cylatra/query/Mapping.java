/*
 * Maps one object property to one result-set column and reads that column's value from a JDBC
 * ResultSet. An optional table join prefixes the column label with the join's alias, and an
 * optional java.sql.Types code picks which ResultSet getter is used. The fluent methods set a
 * field and return this, so a mapping can be configured in one chained expression. The sequence
 * name and nested Mapper are only stored here and shown by toString.
 */
package no.cylatra.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import no.cylatra.query.Mapper.MapType;

public class Mapping {

    private String column;
    /**
     * Holds a java.sql.Types code. When it is null, getResultObject falls back to getObject.
     */
    private Integer sqlType;
    private MapType mapType;
    private TableJoin tableJoin;
    private String property;
    private String sequence;
    private Mapper joinMap;

    /**
     * The two-argument form always uses TABLE_COLUMN as the map type.
     */
    public Mapping(String property, String column) {
        this.property = property;
        this.column = column;
        this.mapType = MapType.TABLE_COLUMN;
    }

    public Mapping(String property, String column, MapType mapType) {
        this.property = property;
        this.column = column;
        this.mapType = mapType;
    }

    /**
     * With a join whose alias is "o" and column "id", the label is "o_id". A label absent from the
     * result set makes the ResultSet getters throw SQLException.
     */
    public String getQualifiedColumn() {
        if (tableJoin != null) {
            return tableJoin.getAlias() + "_" + column;
        } else {
            return column;
        }
    }

    public String toString() {
        // Example: "name -> o_name TABLE_COLUMN (o), sequence seq". The alias appears both in the
        // label and in the brackets.
        StringBuilder s = new StringBuilder(property + " -> " + getQualifiedColumn() + " " + mapType);
        if (tableJoin != null) {
            s.append(" (" + tableJoin.getAlias() + ")");
        }
        if (sequence != null) {
            s.append(", sequence " + sequence);
        }
        return s.toString();
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public MapType getMapType() {
        return mapType;
    }

    public void setMapType(MapType mapType) {
        this.mapType = mapType;
    }

    public TableJoin getTableJoin() {
        return tableJoin;
    }

    public void setTableJoin(TableJoin tableJoin) {
        this.tableJoin = tableJoin;
    }

    /**
     * Same as setTableJoin but returns this, so calls can be chained.
     */
    public Mapping tableJoin(TableJoin tableJoin) {
        this.tableJoin = tableJoin;
        return this;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public Mapping sequence(String sequence) {
        this.setSequence(sequence);
        return this;
    }

    public Integer getSqlType() {
        return sqlType;
    }

    public void setSqlType(Integer sqlType) {
        this.sqlType = sqlType;
    }

    public Mapping sqlType(Integer sqlType) {
        this.setSqlType(sqlType);
        return this;
    }

    /**
     * The numeric and boolean getters return 0 or false for SQL NULL, and that value is boxed. A
     * nullable BIGINT column therefore yields 0L rather than null, while a mapping with no sqlType
     * yields null through getObject. CLOB and NCLOB are read as String, and SMALLINT and TINYINT
     * are widened to Integer. Unlisted type codes use getObject.
     */
    public Object getResultObject(ResultSet rs) throws SQLException {
        if (sqlType == null) {
            return rs.getObject(getQualifiedColumn());
        }
        switch(sqlType) {
        case Types.ARRAY: return rs.getArray(getQualifiedColumn());
        case Types.BIGINT: return rs.getLong(getQualifiedColumn());
        case Types.BLOB: return rs.getBlob(getQualifiedColumn());
        case Types.BOOLEAN: return rs.getBoolean(getQualifiedColumn());
        case Types.CHAR: return rs.getString(getQualifiedColumn());
        case Types.CLOB: return rs.getString(getQualifiedColumn());
        case Types.DATE: return rs.getDate(getQualifiedColumn());
        case Types.DECIMAL: return rs.getBigDecimal(getQualifiedColumn());
        case Types.DOUBLE: return rs.getDouble(getQualifiedColumn());
        case Types.FLOAT: return rs.getFloat(getQualifiedColumn());
        case Types.INTEGER: return rs.getInt(getQualifiedColumn());
        case Types.LONGNVARCHAR: return rs.getString(getQualifiedColumn());
        case Types.LONGVARCHAR: return rs.getString(getQualifiedColumn());
        case Types.NCHAR: return rs.getString(getQualifiedColumn());
        case Types.NCLOB: return rs.getString(getQualifiedColumn());
        case Types.NUMERIC: return rs.getBigDecimal(getQualifiedColumn());
        case Types.NVARCHAR: return rs.getString(getQualifiedColumn());
        case Types.REF: return rs.getRef(getQualifiedColumn());
        case Types.ROWID: return rs.getRowId(getQualifiedColumn());
        case Types.SMALLINT: return rs.getInt(getQualifiedColumn());
        case Types.TIME: return rs.getTime(getQualifiedColumn());
        case Types.TIMESTAMP: return rs.getTimestamp(getQualifiedColumn());
        case Types.TINYINT: return rs.getInt(getQualifiedColumn());
        case Types.VARCHAR: return rs.getString(getQualifiedColumn());
        default:
            return rs.getObject(getQualifiedColumn());
        }
    }

    /**
     * Stores the Mapper used for a joined mapping. It is only set and returned here.
     */
    public void setJoinMap(Mapper joinMap) {
        this.joinMap = joinMap;
    }

    public Mapper getJoinMap() {
        return joinMap;
    }
}
