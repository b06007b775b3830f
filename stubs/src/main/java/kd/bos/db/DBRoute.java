/*
 * Stand-in for the host platform's database route: names the database a SQL statement runs on; the
 * stand-in holds every table in one in-memory store, so the route is not consulted.
 */
package kd.bos.db;

/**
 * A database route key.
 */
public class DBRoute {

    private DBRoute() {
    }

    /** The route of the given key. */
    public static DBRoute of(String routeKey) {
        return new DBRoute();
    }
}
