/*
 * Recycles byte arrays under a cap on their total size and keeps each pooled buffer in two lists:
 * one in return order for eviction and one sorted by length for lookup. getBuf removes and hands
 * out the smallest pooled buffer at least as long as asked, or allocates a new one. returnBuf adds
 * a buffer to both lists, then evicts the oldest until the total fits the cap.
 */
package com.sohu.lib.net.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 这是循环利用字节缓冲的池。
 */
public class ByteArrayPool {
    /** 关联型buffer,在这个list的末尾有最近使用的byte[] */
    private List buffersByUse;

    /** 根据大小排列,这使你可以快速找到接近给定大小的byte[]buffer */
    private List buffersBySize;

    private int  currentSize;

    /** 缓存池能够获得的最大buffer总大小,当大于这个值会移除最旧的buffer直至缓存池的大小于不大于这个值 */
    private final int sizeLimit;

    protected static final Comparator BUF_COMPARATOR = new BufferSizeComparator();

    /**
     * 
     * @param sizeLimit 缓存池中buffer总大小的上限(以byte为单位)
     */

    public ByteArrayPool(int sizeLimit) {
        buffersByUse = new LinkedList();
        buffersBySize = new ArrayList(64);
        currentSize = 0;
        this.sizeLimit = sizeLimit;
    }

    /**
     * 如果在池里有个对应的buffer时返回它,如果没找到，分配一个新的buffer
     * 
     * @param len a byte数组的最小大小
     * @return 长度不小于len的byte数组
     */

    public synchronized byte[] getBuf(int len) {
        for (int i = 0; i < buffersBySize.size(); i++) {
            byte[] buf;
            // The list is sorted ascending, so the first match is the smallest fit; with pooled
            // 512 and 4096 and len 1000, the 4096 buffer is returned, longer than asked.
            if ((buf = (byte[]) buffersBySize.get(i)).length >= len) {
                currentSize -= buf.length;
                buffersBySize.remove(i);
                buffersByUse.remove(buf);
                return buf;
            }
        }

        return new byte[len];
    }

    /**
     * 将一个buffer返还给池子
     * 
     * @param buf 返还的byte[]
     */

    public synchronized void returnBuf(byte[] buf) {
        // A buffer longer than the whole cap is dropped rather than pooled.
        if (buf == null || buf.length > sizeLimit) {
            return;
        }
        buffersByUse.add(buf);
        int pos;
        if ((pos = Collections.binarySearch(buffersBySize, buf, BUF_COMPARATOR)) < 0) {
            // On a miss binarySearch returns -(insertion point) - 1; this recovers the insertion
            // point so the list stays sorted.
            pos = -pos - 1;
        }
        buffersBySize.add(pos, buf);
        currentSize += buf.length;
        trimToSize();
    }

    /**
     * 如果缓存池根据大小来说，比最大限制的值大时，就将最旧的buffer移除
     */

    private synchronized void trimToSize() {
        do {
            if (currentSize <= sizeLimit)
                break;
            byte[] buf = (byte[]) buffersByUse.remove(0);
            // remove(Object) uses equals, which for arrays is identity, so only this exact buffer
            // is removed.
            buffersBySize.remove(buf);
            currentSize -= buf.length;
        } while (true);
    }
}
