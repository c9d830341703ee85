/*
 * Configures Glide to keep its disk cache in a ".gthumbs" folder of the app's external cache,
 * capped by ThumbsManager's size limit, and registers no extra components.
 */
package com.obnomex.util.thumbs;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.module.GlideModule;

public class GlideConfigurationModul implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

        // The limit is in kilobytes; multiplying by 1000 gives bytes, so 1024 KB becomes 1024000
        // bytes.
        builder.setDiskCache(new ExternalCacheDiskCacheFactory(context, ".gthumbs", ThumbsManager.DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB * 1000));
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {

    }
}
