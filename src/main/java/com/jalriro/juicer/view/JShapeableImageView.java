/*
 * Shows an image taken from one JSON field, with rounded corners and load options read from XML
 * attributes. The constructor reads the binding config and the radius, cache, cross-fade and
 * placeholder attributes. bindData resolves the field named by config.key and displays it: strings
 * load through Glide, a Bitmap is set directly, and any other value is treated as a drawable
 * resource id.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.jalriro.common.util.UrlUtil;

import binding.JsonValues;
import binding.ViewConfig;
import binding.ViewItem;

import res.Styleable;

public class JShapeableImageView extends ShapeableImageView implements ViewItem {

    public JShapeableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.config=ViewConfig.fromAttrs(attrs);
        final TypedArray ta = context.obtainStyledAttributes(attrs, Styleable.JShapeableImageView);
        final int count = ta.getIndexCount();
        for (int i = 0; i < count; i++) {
            final int attr = ta.getIndex(i);
            if (attr== Styleable.JShapeableImageView_radius) {
                int radius=ta.getDimensionPixelSize(attr, 0);
                // A radius of 0 or less leaves the shape from the theme or XML unchanged.
                if (radius > 0) {
                    setShapeAppearanceModel(
                            getShapeAppearanceModel()
                                    .toBuilder()
                                    .setAllCorners(CornerFamily.ROUNDED, radius)
                                    .build());
                }
            } else if (attr== Styleable.JShapeableImageView_diskCache) {
                this.diskCache = ta.getBoolean(attr, true);
            } else if (attr== Styleable.JShapeableImageView_crossFade) {
                this.crossFade = ta.getBoolean(attr, true);
            } else if (attr== Styleable.JShapeableImageView_placeholder) {
                this.placeholderId = ta.getResourceId(attr, 0);
            }
        }
        ta.recycle();
    }

    //---------------------------------------------------------------------------------------------

    private ViewConfig config;
    //磁盘缓存
    private boolean diskCache = true;
    //是否使用过度动画
    private boolean crossFade = true;
    //本地占位图
    private int placeholderId;

    //---------------------------------------------------------------------------------------------

    @Override
    public void bindData(JSONObject data) {
        // The value may be a String, a Bitmap or an Integer resource id; null means there is
        // nothing to show.
        Object url= JsonValues.get(data, config.key, null);
        // A recycled view drops its earlier load, which would otherwise overwrite the new value.
        Glide.with(getContext().getApplicationContext()).clear(this);
        if (url!=null) {
            if (url instanceof String) {
                // Using the application context means the request does not follow an activity's or
                // fragment's lifecycle.
                RequestManager rm = Glide.with(getContext().getApplicationContext());
                RequestBuilder rq;
                // Strings starting with "content" go through UrlUtil.parseUrl before loading; any
                // other string is passed to Glide as it is.
                if (((String)url).startsWith("content")) {
                    rq = rm.load(UrlUtil.parseUrl((String)url));
                } else {
                    rq = rm.load((String)url);
                }
                if (crossFade) {
                    // The cross-fade lasts 200 milliseconds.
                    rq = rq.transition(DrawableTransitionOptions.withCrossFade(200));
                }
                if (!diskCache) {
                    // DiskCacheStrategy.NONE keeps this request's data out of Glide's disk cache.
                    rq = (RequestBuilder) rq.diskCacheStrategy(DiskCacheStrategy.NONE);
                }
                if (placeholderId!=0) {
                    rq.placeholder(placeholderId);
                }
                rq.into(this);
            } else if (url instanceof Bitmap) {
                this.setImageBitmap((Bitmap)url);
            } else {
                // Any other type is cast to int, so it must be an Integer resource id.
                this.setImageResource((int)url);
            }
        } else {
            // Clearing the drawable keeps a recycled view from showing the previous row's image.
            this.setImageDrawable(null);
        }
    }

    @Override
    public ViewConfig getConfig() {
        return config;
    }
}
