package com.dyna.media;

/**
 * Owns the images loaded through ImageLoader: release() lets them go
 */
public final class ResourceLoader
{
	public final void release()
	{
		// Later loads read every image again from its file.
		ImageLoader.cache.clear();
	}
}
