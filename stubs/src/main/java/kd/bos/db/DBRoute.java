// Stand-in for the host platform's class: names a database route; every route leads to the one H2 database here.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
