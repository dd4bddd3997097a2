package kpn.soft.dev.kpntunnel.cores;

// An IPv4 network: the address, as a number with its host bits cleared, and its prefix length
class CidrAddress {
    final long address;
    final int prefix;

    CidrAddress(String ip, int prefix) {
        this(parse(ip), prefix);
    }

    CidrAddress(long address, int prefix) {
        this.address = address & mask(prefix);
        this.prefix = prefix;
    }

    static long mask(int prefix) {
        return (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
    }

    private static long parse(String ip) {
        long address = 0;
        for (String part : ip.split("\\.")) {
            address = (address << 8) | Integer.parseInt(part);
        }
        return address;
    }

    public String toString() {
        return (this.address >> 24) + "." + (this.address >> 16 & 255) + "." + (this.address >> 8 & 255) + "." + (this.address & 255);
    }
}
