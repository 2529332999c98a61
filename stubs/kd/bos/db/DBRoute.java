// Stand-in for the host platform's class of this name: names the database a statement runs on (one embedded database here).
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
