package app.cache.disk;

import java.io.File;

import diskcache.DiskCache;
import filenames.DiskCacheFactory;

/**
 * Disk cache that does nothing extra when a file has been written.
 */
public class BaseDiskCache extends DiskCache
{

  /**
   * @param cacheDir directory for file caching
   */
  public BaseDiskCache(File cacheDir, DiskCacheFactory diskCacheFileNameGenerator)
  {
    super(cacheDir, diskCacheFileNameGenerator);
  }

  /**
   * No size accounting happens on write. Files are written without any per-file bookkeeping here.
   */
  @Override
  public void onFileWritten(String imageUri, File imageFile)
  {
    // nothing to do
  }
}
