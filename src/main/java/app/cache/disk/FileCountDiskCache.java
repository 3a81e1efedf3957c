package app.cache.disk;

import java.io.File;

import diskcache.LimitedDiskCache;
import filenames.DiskCacheFactory;

/**
 * Disk cache, limited by file count: every file counts as one.
 */
public class FileCountDiskCache extends LimitedDiskCache
{

  public FileCountDiskCache(File cacheDir, DiskCacheFactory diskCacheFileNameGenerator, int maxFiles)
  {
    super(cacheDir, diskCacheFileNameGenerator, maxFiles);
  }

  /**
   * Every file weighs 1, so maxFiles caps the number of files whatever their size.
   */
  @Override
  public int getSize(File file)
  {
    return 1;
  }
}
