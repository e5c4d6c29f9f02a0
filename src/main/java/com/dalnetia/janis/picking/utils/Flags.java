/*
 * Stores up to eight boolean flags as bits of one byte; isFlagSet needs every bit of flag set.
 */
package com.dalnetia.janis.picking.utils;

public class Flags {
    private byte flags = 0;

    public boolean isFlagSet(byte flag) {
        return ((flags & flag) == flag);
    }

    public byte setFlag(byte flag) {
        return flags |= flag;
    }

    public byte unsetFlag(byte flag) {
        return flags &= ~flag;
    }
}
