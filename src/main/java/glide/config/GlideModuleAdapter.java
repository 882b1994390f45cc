/*
 * Base class whose registerComponents does nothing, so subclasses override it only when they add
 * components.
 */
package glide.config;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

/**
 * 注册Glide组件的基类，默认不注册任何组件
 */
public abstract class GlideModuleAdapter {

    public void registerComponents(Context context, Glide glide, Registry registry) {
        // Default implementation does nothing.
    }
}
