/*
 * Checks that RouteTable.getRoutes resolves entries that override one another, and that an empty
 * table gives no routes.
 */
package kpn.soft.dev.kpntunnel.cores;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class RouteTableTest {
    private static Set<String> routes(RouteTable table) {
        Set<String> routes = new HashSet<>();
        for (Route route : table.getRoutes()) {
            routes.add(route.getAddress() + "/" + route.prefix);
        }
        return routes;
    }

    @Test
    public void mostSpecificEntryWinsAndAnIncludedHostInsideAnExcludedRangeIsRoutedAgain() {
        RouteTable table = new RouteTable();
        table.add(new CidrAddress("0.0.0.0", 0), true);
        table.add(new CidrAddress("128.0.0.0", 1), false);
        table.add(new CidrAddress("192.0.0.0", 2), true);
        table.add(new CidrAddress("192.0.0.0", 2), false);
        table.add(new CidrAddress("130.1.2.3", 32), true);
        table.add(new CidrAddress("8.8.8.8", 32), true);

        assertEquals(Set.of("0.0.0.0/1", "130.1.2.3/32"), routes(table));
        assertEquals(Set.of(), routes(new RouteTable()));
    }
}
