/*
 * A network in the route table, marked included or excluded.
 */
package kpn.soft.dev.kpntunnel.cores;

class Route {
    final CidrAddress cidr;
    final boolean included;
    final int prefix;

    Route(CidrAddress cidr, boolean included) {
        this.cidr = cidr;
        this.included = included;
        this.prefix = cidr.prefix;
    }

    String getAddress() {
        return this.cidr.toString();
    }

    // One network holds the other
    boolean overlaps(Route other) {
        long mask = CidrAddress.mask(Math.min(this.prefix, other.prefix));
        return (this.cidr.address & mask) == (other.cidr.address & mask);
    }
}
