/*
 * Sets up a small PostgreSQL schema and saves, reads, updates and deletes users through a Mapper,
 * printing each result. It opens one connection, hands it to Query, and then recreates the users
 * table, its id sequence and an addresses table. The Mapper reads a user's street from addresses
 * with a LEFT JOIN on the owner name, so only Ann, who has an address row, gets one. Each print
 * shows the count or rows a Query call returns.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import no.cylatra.query.Mapper;
import no.cylatra.query.Mapper.MapType;
import no.cylatra.query.Mapping;
import no.cylatra.query.Query;
import no.cylatra.query.TableJoin;

/**
 * Writes, reads, updates and deletes users through a Mapper, on the database of db.url, db.user and
 * db.password (system properties, or DB_URL, DB_USER and DB_PASSWORD).
 */
public class Example {

    public static class Address {
        private String street;
        public String getStreet() { return street; }
        public void setStreet(String street) { this.street = street; }
    }

    public static class User {
        private Long id;
        private String name;
        private Integer age;
        private Address address;
        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public Integer getAge() { return age; }
        public void setAge(Integer age) { this.age = age; }
        public Address getAddress() { return address; }
        public void setAddress(Address address) { this.address = address; }

        public String toString() {
            return "User " + id + " " + name + ", " + age + ", " + (address == null ? null : address.getStreet());
        }
    }

    static String setting(String name, String fallback) {
        // A system property wins over the environment variable, whose name comes from the property
        // name: "db.url" becomes DB_URL.
        String value = System.getProperty(name, System.getenv(name.toUpperCase().replace('.', '_')));
        // The fallback applies only when neither the property nor the variable is set.
        return value == null ? fallback : value;
    }

    static User user(String name, int age) {
        User user = new User();
        user.setName(name);
        user.setAge(age);
        return user;
    }

    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the connection once every step below has run.
        try (Connection connection = DriverManager.getConnection(setting("db.url", "jdbc:postgresql://localhost:5432/test"),
                setting("db.user", "postgres"), setting("db.password", ""))) {
            // Every Query call below runs on this connection, so it has to be set before the first
            // one.
            Query.connection.set(connection);
            try (Statement s = connection.createStatement()) {
                // Dropping before creating lets the example run again on the same database and
                // start from empty tables.
                s.execute("DROP TABLE IF EXISTS users, addresses; DROP SEQUENCE IF EXISTS users_seq;"
                        + "CREATE SEQUENCE users_seq;"
                        + "CREATE TABLE users (id bigint PRIMARY KEY, name varchar(40), age integer);"
                        + "CREATE TABLE addresses (owner varchar(40), street varchar(40))");
            }
            // Addresses are keyed by owner name, not by id; the join in the Mapper matches on that
            // name.
            new Query<>("INSERT INTO addresses (owner, street) VALUES (:owner, :street)")
                    .param("owner", "Ann").param("street", "Main St").insert();

            // Only the street mapping carries a TableJoin, so it is read through the join and left
            // out of the insert and update statements.
            Mapper<User> users = new Mapper<User>(User.class).tablename("users")
                    .map(new Mapping("id", "id", MapType.ID).sequence("users_seq"))
                    .map(new Mapping("name", "name")).map(new Mapping("age", "age"))
                    .map(new Mapping("address.street", "street")
                            .tableJoin(new TableJoin("addresses", "a", "a.owner = users.name")));

            User ann = user("Ann", 31);
            User bob = user("Bob", 25);
            // The printed user shows the id that the insert took from users_seq.
            System.out.println("inserted " + Query.insert(users, ann) + ": " + ann);
            System.out.println("inserted " + Query.insert(users, bob) + ": " + bob);
            System.out.println("byId: " + Query.byId(users, ann.getId()).first());
            // "NameAndAge" names the two properties that the two arguments bind to, in that order.
            System.out.println("by NameAndAge: " + Query.by(users, "NameAndAge", "Bob", 25).rows());
            System.out.println("select: " + Query.select(users, "ORDER BY name").rows());

            ann.setAge(32);
            System.out.println("updated " + Query.update(users, ann) + ": " + Query.byId(users, ann.getId()).first());
            // After Bob is deleted, the select lists only Ann.
            System.out.println("deleted " + Query.delete(users, bob) + ": " + Query.select(users).rows());
        }
    }
}
