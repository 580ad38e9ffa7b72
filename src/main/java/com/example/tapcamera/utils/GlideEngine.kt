/*
 * Wraps Glide for image loading. Screens call loadShowImage for a plain load, or loadShowImageAnim
 * to end an ObjectAnimator once loading succeeds or fails. The ImageEngine overrides serve the
 * picture selector library: full images go to loadShowImage, and folder covers and grid cells go
 * to loadGridImage, which decodes at 200 × 200 and centre-crops. One shared instance comes from
 * createGlideEngine.
 */
package com.example.tapcamera.utils

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/**
 * Glide image loading for the screens and for the gallery's ImageEngine.
 */
class GlideEngine private constructor() : ImageEngine {
    companion object {
        /**
         * Created lazily on first use; the private constructor makes createGlideEngine the only
         * way to get an instance.
         */
        private val instance by lazy { GlideEngine() }
        fun createGlideEngine() = instance
    }

    fun loadShowImage(context: Context, url: String?, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    /**
     * The animator is ended once the image has loaded or failed.
     */
    fun loadShowImageAnim(context: Context, url: String?, imageView: ImageView, animator: ObjectAnimator) {
        // Both callbacks return false, so Glide still sets the loaded image or its error drawable
        // on the view after the animator has ended.
        Glide.with(context).load(url).listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                animator.end()
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                animator.end()
                return false
            }
        }).into(imageView)
    }

    override fun loadImage(context: Context, url: String, imageView: ImageView) = loadShowImage(context, url, imageView)

    /**
     * Both this overload and the simple one go through loadShowImage.
     */
    override fun loadImage(context: Context, url: String, imageView: ImageView, longImageView: SubsamplingScaleImageView?, callback: OnImageCompleteCallback?) =
        loadShowImage(context, url, imageView)

    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) = loadGridImage(context, url, imageView)

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        // override asks Glide for a 200 × 200 result, so thumbnails do not decode at full size.
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView)
    }
}
