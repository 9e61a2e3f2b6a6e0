// Stand-in for the RxCache library (com.zchu.rxcache), which no registry serves here: only the
// members the library calls, with real memory and disk caching (disk through DiskLruCache).
package com.zchu.rxcache;

/** Where a remote answer is saved. */
public enum CacheTarget {
    Memory,
    Disk,
    MemoryAndDisk;

    boolean memory() {
        return this != Disk;
    }

    boolean disk() {
        return this != Memory;
    }
}
