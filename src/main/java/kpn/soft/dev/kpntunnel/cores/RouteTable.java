package kpn.soft.dev.kpntunnel.cores;

import java.util.ArrayList;
import java.util.List;

// Included and excluded networks; each address follows the most specific entry added for it
class RouteTable {
    private final List<Route> entries = new ArrayList<>();

    void add(CidrAddress address, boolean included) {
        this.entries.add(new Route(address, included));
    }

    // The networks to route so that exactly the included addresses are covered
    List<Route> getRoutes() {
        List<Route> routes = new ArrayList<>();
        CidrAddress all = new CidrAddress(0, 0);
        if (cover(all, routes)) {
            routes.add(new Route(all, true));
        }
        return routes;
    }

    // Adds the routes for the included parts of span; true instead when all of span is included
    private boolean cover(CidrAddress span, List<Route> routes) {
        Route spanRoute = new Route(span, true);
        Route owner = null;
        boolean split = false;
        for (Route entry : this.entries) {
            if (!entry.overlaps(spanRoute)) {
                continue;
            }
            if (entry.prefix > span.prefix) {
                split = true;
            } else if (owner == null || entry.prefix >= owner.prefix) {
                owner = entry;
            }
        }
        if (!split) {
            return owner != null && owner.included;
        }
        CidrAddress low = new CidrAddress(span.address, span.prefix + 1);
        CidrAddress high = new CidrAddress(span.address | (1L << (31 - span.prefix)), span.prefix + 1);
        boolean lowIncluded = cover(low, routes);
        boolean highIncluded = cover(high, routes);
        if (lowIncluded && highIncluded) {
            return true;
        }
        if (lowIncluded) {
            routes.add(new Route(low, true));
        }
        if (highIncluded) {
            routes.add(new Route(high, true));
        }
        return false;
    }
}
