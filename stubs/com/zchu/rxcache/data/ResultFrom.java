// Stand-in for the RxCache library (com.zchu.rxcache), which no registry serves here: only the
// members the library calls, with real memory and disk caching (disk through DiskLruCache).
package com.zchu.rxcache.data;

/** Where a CacheResult came from. */
public enum ResultFrom {
    Remote,
    Memory,
    Disk
}
