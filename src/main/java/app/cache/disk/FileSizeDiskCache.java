package app.cache.disk;

import java.io.File;

import defaults.CacheDefaults;
import logs.TraceLog;
import diskcache.LimitedDiskCache;
import filenames.DiskCacheFactory;

/**
 * Disk cache, limited by the total size of its files in bytes.
 */
public class FileSizeDiskCache extends LimitedDiskCache
{

  public FileSizeDiskCache(File cacheDir, int maxSize)
  {
    // Uses the default file name generator from CacheDefaults.
    this(cacheDir, CacheDefaults.createDiskCacheFactory(), maxSize);
  }

  public FileSizeDiskCache(File cacheDir, DiskCacheFactory diskCacheFileNameGenerator, int maxSize)
  {
    super(cacheDir, diskCacheFileNameGenerator, maxSize);
    // warn below 2 MB
    if (maxSize<2097152) TraceLog.warn("You set too small disc cache size (less than %1$d Mb)", 2);
  }

  /**
   * The size in bytes is counted against maxSize. A file that does not exist counts as 0.
   */
  @Override
  public int getSize(File file)
  {
    return (int) file.length();
  }
}
