/*
 * Declares two Glide configuration callbacks: one registers components on a Registry and the other
 * sets options on a GlideBuilder. The interface is marked deprecated.
 */
package glide.config;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;

/**
 * 自定义Glide的配置
 */
@Deprecated
public interface GlideModule {

    public abstract void registerComponents(Context context, Glide glide, Registry registry);

    public abstract void applyOptions(Context context, GlideBuilder builder);
}
