/*
 * Hosts a VAST video ad in a frame layout through a Compose view that renders VastAd inside the
 * watermark's decoration. Background, ad icon and call-to-action presses all go to the same
 * optional click callback. Window attach, detach and focus changes are forwarded to the lifecycle
 * owner with this container as the view. The destroy method shuts down the controller and then
 * clears the Compose content, while clearVideo alone leaves the controller alive.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.ViewLifecycleOwner
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Watermark
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.ad.VastAdController
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastAd
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VastInteractionListener
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.defaultTrailingContent
import com.safedk.android.analytics.brandsafety.DetectTouchUtils

internal class NativeAdVideoContainer(
    context: Context,
    private val vastAdController: VastAdController,
    viewVisibilityTracker: ViewVisibilityTracker,
    private val viewLifecycleOwner: ViewLifecycleOwner,
    watermark: Watermark,
    onClick: (() -> Unit)?,
) : FrameLayout(context) {

    /**
     * This is set once in init and set back to null by clearVideo, so a later clearVideo or
     * destroy skips disposing an already disposed composition.
     */
    var videoView: ComposeView? = null

    init {
        val view = createComposeView(
            context = context,
            content = { modifier ->
                watermark.Decorate {
                    val vastInteractionListener = VastInteractionListener(
                        onBackgroundPress = onClick,
                        onAdIconPress = onClick,
                        onCTAPress = onClick,
                    )
                    // Positional nulls are passed explicitly; the tenth parameter keeps its default.
                    VastAd(
                        this@NativeAdVideoContainer.vastAdController,
                        modifier,
                        Color.Black,
                        defaultLeadingContent(),
                        null,
                        null,
                        null,
                        vastInteractionListener,
                        null,
                        trailingContent = defaultTrailingContent(trailingButtonContent()),
                        viewVisibilityTracker = viewVisibilityTracker,
                    )
                }
            },
        )
        addView(
            /* child = */ view,
            /* layoutParams = */ ViewGroup.LayoutParams(
                /* width = */ ViewGroup.LayoutParams.MATCH_PARENT,
                /* height = */ ViewGroup.LayoutParams.MATCH_PARENT,
            ),
        )
        // The view is kept so that clearVideo can dispose its composition after the view has been
        // removed from the layout.
        videoView = view
    }

    fun destroy() {
        // The controller is destroyed before the views are cleared, so the player is stopped while
        // its Compose content still exists.
        vastAdController.destroy()
        clearVideo()
    }

    fun clearVideo() {
        // Removing the view detaches it from the window, but its composition is disposed
        // explicitly here so that it does not stay alive.
        removeAllViews()
        videoView?.disposeComposition()
        videoView = null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        MolocoLogger.info(LOG_TAG, "onAttachedToWindow")
        viewLifecycleOwner.onViewAttached(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        MolocoLogger.info(LOG_TAG, "onDetachedFromWindow")
        viewLifecycleOwner.onViewDetached(this)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Every focus change calls exactly one of these two methods, so the owner always gets a
        // gain or a loss event and never both.
        if (hasWindowFocus) viewLifecycleOwner.onViewFocusGained(this)
        else viewLifecycleOwner.onViewFocusLost(this)
    }

    /**
     * Reports the touch event to SafeDK brand-safety tracking before dispatching it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        DetectTouchUtils.viewOnTouch("com.moloco", this, ev)
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        /**
         * This tag labels the attach and detach log lines written by this container.
         */
        const val LOG_TAG = "VideoContainer"
    }
}
