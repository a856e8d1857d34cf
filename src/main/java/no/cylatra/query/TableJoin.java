package no.cylatra.query;

/**
 * A table joined to a Mapper's table: LEFT JOIN table alias ON on.
 */
public class TableJoin {

    private String table;
    private String alias;
    private String on;

    public TableJoin(String table, String alias, String on) {
        this.table = table;
        this.alias = alias;
        this.on = on;
    }

    public String getTable() {
        return table;
    }

    public String getAlias() {
        return alias;
    }

    public String getOn() {
        return on;
    }
}
