package com.sohu.lib.net.util;

import java.util.Comparator;

/**
 * Orders byte buffers by length, shortest first, for ByteArrayPool.
 */
class BufferSizeComparator implements Comparator<byte[]> {

    @Override
    public int compare(byte[] lhs, byte[] rhs) {
        // Lengths are never negative, so the subtraction cannot overflow.
        return lhs.length - rhs.length;
    }
}
