/*
 * Holds an IPv4 address as an unsigned 32-bit value in a long and turns it into dotted text.
 */
package com.welnelin.securetun;

/** An IPv4 address, from its dotted form or its 32-bit value. */
public class IpAddress {
    private final long value;

    public IpAddress(String dotted) {
        long parsed = 0;
        for (String part : dotted.split("\\.")) {
            parsed = (parsed << 8) | Integer.parseInt(part);
        }
        value = parsed;
    }

    public IpAddress(long value) {
        // Only the low 32 bits are kept, so -1 becomes 4294967295, printed 255.255.255.255.
        this.value = value & 0xffffffffL;
    }

    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return (value >> 24) + "." + ((value >> 16) & 0xff) + "." + ((value >> 8) & 0xff) + "." + (value & 0xff);
    }
}
