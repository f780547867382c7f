/*
 * Builds a native ad view that shows an image loaded from a URI and overlays a link button in its
 * bottom-start corner. Taps on the image go to the optional click callback, and the button reports
 * itself to the button tracker once it renders. The watermark decorates the image before both
 * children are added. Every touch is reported to brand-safety tracking before normal dispatch.
 */
package com.moloco.sdk.internal.publisher.nativead.ui

import android.content.Context
import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.moloco.sdk.service_locator.ServiceLocator
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.Watermark
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ExternalLinkHandler
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.ButtonTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.LinkButtonView
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.createButtonTracker
import com.safedk.android.analytics.brandsafety.DetectTouchUtils

internal class NativeAdImageContainer(
    context: Context,
    imageUri: Uri,
    watermark: Watermark,
    onClick: (() -> Unit)?,
    externalLinkHandler: ExternalLinkHandler = ServiceLocator.ExternalLinkModule.Provider.externalLinkHandler(),
    buttonTracker: ButtonTracker = createButtonTracker(),
) : RelativeLayout(context) {

    companion object {
        /**
         * This value is passed straight to setPadding, which takes pixels, so it is 16 px at any
         * screen density; it is applied only to the start and bottom edges.
         */
        const val buttonPadding = 16
    }

    init {
        val imageView = ImageView(context).apply {
            setImageURI(imageUri)
            layoutParams = LayoutParams(
                /* width = */ ViewGroup.LayoutParams.MATCH_PARENT,
                /* height = */ ViewGroup.LayoutParams.MATCH_PARENT,
            )
            // A listener is set even when onClick is null, so the image is still clickable, but
            // such a tap does nothing.
            setOnClickListener { onClick?.invoke() }
        }
        val callToActionButton = LinkButtonView(
            linkHandler = externalLinkHandler,
            context = context,
        ).apply {
            val callToActionButtonLayoutParams =
                LayoutParams(
                    /* width = */ ViewGroup.LayoutParams.WRAP_CONTENT,
                    /* height = */ ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    addRule(ALIGN_PARENT_BOTTOM)
                    addRule(ALIGN_PARENT_START)
                }
            setPadding(buttonPadding, 0, 0, buttonPadding)
            // The tracker gets the button from LinkButtonView's render callback, not at
            // construction, so it only tracks a button that has actually rendered.
            setOnButtonRenderedListener { button -> buttonTracker.track(button) }
            layoutParams = callToActionButtonLayoutParams
        }
        watermark.decorate(imageView)
        // The image is added first, so the button, added second, is drawn above it and receives
        // touches in its area first.
        addView(imageView)
        addView(callToActionButton)
    }

    /**
     * Reports the touch event to SafeDK brand-safety tracking before dispatching it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        DetectTouchUtils.viewOnTouch("com.moloco", this, ev)
        return super.dispatchTouchEvent(ev)
    }
}
