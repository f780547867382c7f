/*
 * Builds an optional loading view for a reward ad and animates its progress bar in two stages.
 * createWidget must run before startProgressAnimation; if it skips or fails, progressBar stays
 * null and the animation still runs but draws nothing. cancelAnimation stops the current set, and
 * getView hands the widget to the caller for display.
 */
package com.bytedance.sdk.openadsdk.component.reward.player;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.core.model.AdModelUtils;
import com.bytedance.sdk.openadsdk.core.view.DownloadButton;
import com.bytedance.sdk.openadsdk.core.widget.LoadingProgressBar;
import com.bytedance.sdk.openadsdk.core.widget.LoadingView;

/**
 * 视频加载进度管理类
 *
 * 支持2秒进度和3秒进度的动画效果
 */
public class LoadingProgressManager {
    
    private final Context context;
    private final AdModel adModel;
    private final int displayType;
    private final RewardContext rewardContext;

    /**
     * Stays null when the model hides the loading view or when construction throws, so getView can
     * return null.
     */
    private LoadingView progressWidget;
    /**
     * Taken from the widget; both animation listeners read it and skip updates while it is null.
     */
    LoadingProgressBar progressBar;
    private AnimatorSet progressAnimator;

    public LoadingProgressManager(RewardContext rewardContext) {
        this.context = rewardContext.context;
        this.adModel = rewardContext.adModel;
        this.displayType = rewardContext.displayType;
        this.rewardContext = rewardContext;
    }

    public void createWidget() {
        try {
            // 创建进度组件
            if (AdModelUtils.isLoadingViewHidden(adModel)) {
                // Leaving early keeps progressWidget and progressBar null.
                return;
            }

            progressWidget = new LoadingView(context);
            progressBar = progressWidget.getLoadingProgressBar();

            DownloadButton downloadButton = progressWidget.getDownloadButton();

            if (downloadButton != null) {
                // Taps on the widget's download button go to the shared click listener from
                // rewardContext's click manager.
                downloadButton.setOnClickListener(rewardContext.clickManager.getClickListener());
            }

            // 初始化进度组件
            progressWidget.bindData(adModel, displayType);
        } catch (Throwable e) {

        }
    }

    /**
     * 启动进度动画
     * 2秒内进度从1到80，3秒内进度从81到99
     */
    public void startProgressAnimation() {

        // 第一阶段：2秒内从1到80
        ValueAnimator animator1 = ValueAnimator.ofInt(1, 80);
        // The whole run lasts 2000 + 3000 = 5000 ms, and the bar steps from 80 to 81 between the
        // stages.
        animator1.setDuration(2000);
        animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (int) animation.getAnimatedValue();

                // The null check lets the animation run safely before createWidget or after it
                // returned early.
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                }
            }
        });

        // 第二阶段：3秒内从81到99
        ValueAnimator animator2 = ValueAnimator.ofInt(81, 99);
        animator2.setDuration(3000);
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int progress = (int) animation.getAnimatedValue();
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                }
            }
        });

        // 创建动画集合
        cancelAnimation();
        progressAnimator = new AnimatorSet();
        // before() makes animator2 start only once animator1 ends, so the bar settles at 99 and
        // never shows 100.
        progressAnimator.play(animator1).before(animator2);
        // Each call cancels the previous set before replacing progressAnimator.
        progressAnimator.start();
    }

    /**
     * 取消动画
     */
    public void cancelAnimation() {
        if (progressAnimator != null) {
            // The field is not cleared, so calling cancel again later is harmless.
            progressAnimator.cancel();
        }
    }

    /**
     * 返回进度条View
     */
    public View getView() {
        return progressWidget;
    }
}
