/*
 * Integration tests of Query and Mapper against a live PostgreSQL database. Before each test,
 * createTables opens a new connection, hands it to Query, and rebuilds qt_person and qt_address
 * with three people and one address. After each test, close closes that connection.
 * trackStatements swaps in a proxy connection that records every prepared statement, so a test can
 * check that all of them were closed. The tests cover building SQL from fragments, named and
 * nested parameters, mapping rows to beans and maps, mapper reads and writes, repeated fragments,
 * type handlers, and the errors expected on bad input.
 */
package no.cylatra.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.cylatra.query.Mapper.MapType;
import no.cylatra.query.typehandler.TypeHandler;
import no.cylatra.query.typehandler.TypeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs against the PostgreSQL of db.url, db.user and db.password (system properties, or DB_URL,
 * DB_USER and DB_PASSWORD), by default localhost:5432/test as postgres.
 */
public class QueryTest {

    /**
     * Stored as varchar only through the TypeHandler registered in typeHandlerBindsAndReadsBack.
     */
    public enum Status { ACTIVE, GONE }

    public static class Address {
        private Long id;
        private String street;
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getStreet() { return street; }
        public void setStreet(String street) { this.street = street; }
    }

    public static class Person {
        private Long id;
        private String name;
        private Integer age;
        /**
         * Nested so that mappings and placeholders can name address.id and address.street.
         */
        private Address address;
        private Status status;
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Integer getAge() { return age; }
        public void setAge(Integer age) { this.age = age; }
        public Address getAddress() { return address; }
        public void setAddress(Address address) { this.address = address; }
        public Status getStatus() { return status; }
        public void setStatus(Status status) { this.status = status; }
    }

    private Connection connection;

    static String setting(String name, String fallback) {
        String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
        return value == null ? fallback : value;
    }

    @BeforeEach
    void createTables() throws SQLException {
        connection = DriverManager.getConnection(setting("db.url", "jdbc:postgresql://localhost:5432/test"),
                setting("db.user", "postgres"), setting("db.password", ""));
        Query.connection.set(connection);
        try (Statement s = connection.createStatement()) {
            // The sequence starts at 100, so a person inserted through the mapper gets id 100 and
            // cannot collide with fixture ids 1 to 3.
            s.execute("DROP TABLE IF EXISTS qt_person, qt_address; DROP SEQUENCE IF EXISTS qt_person_seq;"
                    + "CREATE SEQUENCE qt_person_seq START 100;"
                    + "CREATE TABLE qt_address (id bigint PRIMARY KEY, street varchar(40));"
                    + "CREATE TABLE qt_person (id bigint PRIMARY KEY, name varchar(40), age integer,"
                    + " address_id bigint, status varchar(10))");
        }
        // Only address 10 exists, so Ann gets a street; Bob's address 20 has no row and Cid's is
        // null, so both read a null street.
        Object[][] people = { { 1L, "Ann", 31, 10L }, { 2L, "Bob", 25, 20L }, { 3L, "Cid", 40, null } };
        for (Object[] p : people) {
            // The type is given on addressId because Cid's value is null, and
            // nullParameterNeedsType expects an untyped null to fail.
            new Query<>("INSERT INTO qt_person (id, name, age, address_id) VALUES (:id, :name, :age, :addressId)")
                    .param("id", p[0]).param("name", p[1]).param("age", p[2])
                    .param("addressId", p[3], Types.BIGINT).insert();
        }
        new Query<>("INSERT INTO qt_address (id, street) VALUES (:id, :street)")
                .param("id", 10L).param("street", "Main St").insert();
    }

    @AfterEach
    void close() throws SQLException {
        connection.close();
    }

    static Mapper<Person> people() {
        return new Mapper<Person>(Person.class).tablename("qt_person")
                .map(new Mapping("id", "id", MapType.ID).sequence("qt_person_seq"))
                .map(new Mapping("name", "name")).map(new Mapping("age", "age"))
                .map(new Mapping("address.id", "address_id"))
                .map(new Mapping("address.street", "street")
                        .tableJoin(new TableJoin("qt_address", "a", "a.id = qt_person.address_id")));
    }

    /** Hands Query a connection that records each statement it prepares. */
    List<PreparedStatement> trackStatements() {
        List<PreparedStatement> statements = new ArrayList<>();
        // Every Connection call is passed on to the real connection, and any PreparedStatement it
        // returns is also added to the list.
        Query.connection.set((Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Connection.class }, (proxy, method, args) -> {
                    Object result = method.invoke(connection, args);
                    if (result instanceof PreparedStatement) statements.add((PreparedStatement) result);
                    return result;
                }));
        return statements;
    }

    static void assertAllClosed(List<PreparedStatement> statements) throws SQLException {
        for (PreparedStatement statement : statements) {
            assertTrue(statement.isClosed());
        }
    }

    /**
     * Rows are Person beans when a class or mapper is given, and maps otherwise.
     */
    static List<Object> names(List<?> rows) {
        List<Object> names = new ArrayList<>();
        for (Object row : rows) {
            names.add(row instanceof Person ? ((Person) row).getName() : ((Map<?, ?>) row).get("name"));
        }
        return names;
    }

    @Test
    void buildsSqlFromFragments() throws SQLException {
        // The test expects the false addIf, the true addUnless and the true andIf-free branches to
        // work like this: only andIf(true) and andUnless(false) add their fragments, andEnclosed
        // adds its fragment in brackets, and the rows must satisfy age >= 25, name <> Bob and (age
        // < 35 or name = Cid).
        Query<Map<String, Object>> q = Query.<Map<String, Object>>create("SELECT name FROM qt_person").where()
                .addIf(false, "AND age > :none").andIf(true, "age >= :min")
                .addUnless(true, "AND name = :none").andUnless(false, "name <> :skip")
                .and("age > 0").andEnclosed("age < :max OR name = :name").add("ORDER BY name DESC")
                .param("min", 25).param("skip", "Bob").param("max", 35).param("name", "Cid");
        // Ann (31) and Cid (named) pass while Bob is excluded by name, and DESC puts Cid first.
        assertEquals(List.of("Cid", "Ann"), names(q.rows()));
    }

    @Test
    void bindsNamedParameters() throws SQLException {
        Map<String, Object> ages = new HashMap<>(Map.of("young", 25, "old", 40));
        // young and old bind 25 and 40, which are Bob's and Cid's ages.
        assertEquals(List.of("Bob", "Cid"), names(Query.create("SELECT name FROM qt_person"
                + " WHERE age = ANY(ARRAY[:young, :old]) ORDER BY name").param(ages).rows()));

        Person byAddress = new Person();
        byAddress.setAddress(new Address());
        byAddress.getAddress().setId(10L);
        // :address.id is read from the nested Address, which gives 10, the address_id of Ann.
        assertEquals(List.of("Ann"), names(Query.create("SELECT name FROM qt_person WHERE address_id = :address.id")
                .param(byAddress).rows()));

        Map<String, Object> row = Query.<Map<String, Object>>create("SELECT :age IS NULL AS missing")
                .param("age", null, Types.INTEGER).first();
        assertEquals(true, row.get("missing"));
    }

    @Test
    void mapsRowsToClass() throws SQLException {
        List<PreparedStatement> statements = trackStatements();
        List<Person> rows = Query.<Person>create(Person.class, "SELECT * FROM qt_person ORDER BY id").rows();
        assertEquals(List.of("Ann", "Bob", "Cid"), names(rows));
        assertEquals(31, rows.get(0).getAge());
        // No row has id 9, and first() is expected to return null.
        assertNull(Query.<Person>create(Person.class, "SELECT * FROM qt_person WHERE id = :id").param("id", 9L).first());
        assertAllClosed(statements);
    }

    @Test
    void mapperQueries() throws SQLException {
        // Ages above 30 are Ann (31) and Cid (40).
        List<Person> older = Query.select(people(), "WHERE age > :min ORDER BY name").param("min", 30).rows();
        assertEquals(List.of("Ann", "Cid"), names(older));
        // Cid has no address_id, so the left join yields a null street.
        assertNull(older.get(1).getAddress().getStreet());

        Person ann = Query.byId(people(), 1L).first();
        assertEquals("Main St", ann.getAddress().getStreet());
        assertEquals(31, ann.getAge());

        assertEquals(List.of("Bob"), names(Query.by(people(), "NameAndAge", "Bob", 25).rows()));

        Mapper<Map<String, Object>> amounts = new Mapper<Map<String, Object>>(HashMap.class).map(new Mapping("amount", "amount"));
        // The result class is a plain HashMap, and the numeric literal comes back as a BigDecimal
        // with all its digits.
        assertEquals(new BigDecimal("12345678.91"),
                Query.<Map<String, Object>>create(amounts, "SELECT 12345678.91 AS amount").first().get("amount"));
    }

    @Test
    void mapperWrites() throws SQLException {
        List<PreparedStatement> statements = trackStatements();
        Person dan = new Person();
        dan.setName("Dan");
        dan.setAge(50);
        dan.setAddress(new Address());
        dan.getAddress().setId(10L);
        assertEquals(1, Query.insert(people(), dan));
        // The mapper's insert is expected to write the sequence's first value, 100, back into the
        // bean.
        assertEquals(100L, dan.getId());
        // dan's address_id of 10 joins to Main St.
        assertEquals("Main St", Query.byId(people(), 100L).first().getAddress().getStreet());

        dan.setAge(51);
        assertEquals(1, Query.update(people(), dan));
        assertEquals(51, Query.byId(people(), 100L).first().getAge());
        // Ann's age is unchanged, which shows the update touched only id 100.
        assertEquals(31, Query.byId(people(), 1L).first().getAge());

        assertEquals(1, Query.delete(people(), dan));
        assertNull(Query.byId(people(), 100L).first());
        assertEquals(3, Query.select(people()).rows().size());
        assertAllClosed(statements);
    }

    @Test
    void plainWritesAndKeyQueries() throws SQLException {
        List<PreparedStatement> statements = trackStatements();
        Map<String, Object> eve = new HashMap<>(Map.of("name", "Eve", "age", 20));
        assertEquals(1, new Query<>("INSERT INTO qt_person (id, name, age) VALUES (:id, :name, :age)").param(eve)
                .key("id", "SELECT max(id) + 1 FROM qt_person").insert());
        assertEquals(4L, eve.get("id"));
        // Ann (31), Bob (25) and Eve (20) are under 35, so they become 32, 26 and 21.
        assertEquals(3, new Query<>("UPDATE qt_person SET age = age + 1 WHERE age < :max").param("max", 35).update());
        // After the update, only Bob (26) and Eve (21) are under 30.
        assertEquals(2, new Query<>("DELETE FROM qt_person WHERE age < :max").param("max", 30).delete());
        assertAllClosed(statements);
    }

    @Test
    void repeatsOverCollection() throws SQLException {
        // ids[] makes the fragment repeat once per list element, joined by OR, which gives ids 1
        // and 3, Ann and Cid.
        Query<Object> q = Query.create("SELECT name FROM qt_person").where().repeat("OR", "id = :ids[]")
                .add("ORDER BY name").param("ids", List.of(1L, 3L));
        assertEquals(List.of("Ann", "Cid"), names(q.rows()));
    }

    @Test
    void typeHandlerBindsAndReadsBack() throws SQLException {
        // The registration goes into TypeMap's static map, so it stays in place for any test that
        // runs after this one in the same JVM.
        TypeMap.register(Status.class, new TypeHandler() {
            public Object convertParameter(Object parameter) { return ((Status) parameter).name(); }
            public Object convertResult(Object result) { return Status.valueOf((String) result); }
            public Integer sqlType() { return Types.VARCHAR; }
        });
        Person eve = new Person();
        eve.setId(5L);
        eve.setStatus(Status.GONE);
        Person fay = new Person();
        fay.setId(6L);
        for (Person p : List.of(eve, fay)) {
            new Query<>("INSERT INTO qt_person (id, status) VALUES (:id, :status)").param(p).insert();
        }
        List<Person> rows = Query.<Person>create(Person.class, "SELECT id, status FROM qt_person WHERE id > 4 ORDER BY id").rows();
        assertEquals(Status.GONE, rows.get(0).getStatus());
        // fay has no status, and the test expects null back rather than a converted value.
        assertNull(rows.get(1).getStatus());
    }

    @Test
    void addDropsRepeatedKeywordsAndGroupKeepsWherePending() throws SQLException {
        // The base SQL already ends in AND, and the test expects the leading AND of the added
        // fragment to be dropped: age > 30 and name <> Ann leaves Cid.
        Query<Object> q = Query.create("SELECT name FROM qt_person WHERE age > :min AND").add("AND name <> :skip")
                .param("min", 30).param("skip", "Ann");
        assertEquals(List.of("Cid"), names(q.rows()));

        Query<Map<String, Object>> grouped = Query.<Map<String, Object>>create("SELECT count(*) AS n FROM qt_person")
                .where().addIf(false, "AND age > :min").add("GROUP BY address_id IS NULL").add("HAVING count(*) > 1");
        // Grouping on whether address_id is null gives groups of 1 (Cid) and 2 (Ann, Bob); HAVING
        // keeps the group of 2, and PostgreSQL returns count as a bigint.
        assertEquals(2L, grouped.first().get("n"));
    }

    @Test
    void byRejectsWrongArgumentsAndUnknownProperty() {
        // "NameAndAge" takes two arguments, so one argument is expected to fail, as is a property
        // that is not mapped.
        assertThrows(QueryException.class, () -> Query.by(people(), "NameAndAge", "Bob"));
        assertThrows(QueryException.class, () -> Query.by(people(), "Height", 180));
    }

    @Test
    void nullParameterNeedsType() {
        assertThrows(QueryException.class,
                () -> Query.create("SELECT name FROM qt_person WHERE name = :name").param("name", null).rows());
    }

    @Test
    void repeatNeedsMapPlaceholderAndCollection() {
        // The first case takes its parameters from a bean rather than a map, the second has no []
        // in its placeholder, and the third gives a single value instead of a collection.
        assertThrows(QueryException.class, () -> Query.create("SELECT name FROM qt_person").where()
                .repeat("OR", "id = :id[]").param(new Person()).rows());
        assertThrows(QueryException.class, () -> Query.create("SELECT name FROM qt_person").where()
                .repeat("OR", "id = :ids").param("ids", List.of(1L)).rows());
        assertThrows(QueryException.class, () -> Query.create("SELECT name FROM qt_person").where()
                .repeat("OR", "id = :ids[]").param("ids", 1L).rows());
    }

    @Test
    void strictMapperFailsRowLenientSkipsMapping() throws SQLException {
        List<PreparedStatement> statements = trackStatements();
        String sql = "SELECT name FROM qt_person WHERE id = 1";
        Mapper<Person> strict = new Mapper<Person>(Person.class).map(new Mapping("name", "name")).map(new Mapping("age", "age"));
        // The query selects only name, while the strict mapper also maps age, so reading the row
        // fails.
        assertThrows(QueryException.class, () -> Query.<Person>create(strict, sql).first());

        // lenient() changes the same mapper and returns it, so strict is no longer strict after
        // this line.
        Person ann = Query.<Person>create(strict.lenient(), sql).first();
        assertEquals("Ann", ann.getName());
        assertNull(ann.getAge());
        assertAllClosed(statements);
    }
}
