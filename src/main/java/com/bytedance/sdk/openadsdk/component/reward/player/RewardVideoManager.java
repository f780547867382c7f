/*
 * Wraps two playback paths behind one interface and picks one of them in the constructor from
 * adModel.isNewPlayerEnabled(). Exactly one of legacyPlayer and newPlayer is ever set. play,
 * start, prepare, stopVideo, seekTo, setPlayRate, setPlayerCallback and setVideoListener dispatch
 * to whichever path is active. Most other methods forward only to legacyPlayer and return a fixed
 * default on the new path, while reset, setSoundEnabled and cancelLoading reach only newPlayer.
 */
package com.bytedance.sdk.openadsdk.component.reward.player;

import android.webkit.DownloadListener;

import com.bytedance.sdk.openadsdk.core.model.AdModel;
import com.bytedance.sdk.openadsdk.core.model.AdModelUtils;
import com.bytedance.sdk.openadsdk.core.video.VideoPlayerCallback;
import com.bytedance.sdk.openadsdk.media.PlayerInfo;
import com.bytedance.sdk.openadsdk.video.VideoController;
import com.bytedance.sdk.openadsdk.video.VideoPlayerView;

import org.json.JSONObject;

/**
 * 视频播放管理类
 *
 * 支持新旧视频控制器，统一对外接口
 */
public class RewardVideoManager {
    
    /** 可玩广告模式 */
    public static int MODE_PLAYABLE = 1;
    /** 原生视频播放模式 */
    public static int MODE_NATIVE = 2;
    /** 未知模式 */
    public static int MODE_NONE = 0;
    
    /** 是否使用新版播放器 */
    private final boolean useNewPlayer;
    
    /** 旧版视频控制器 */
    private LegacyVideoController legacyPlayer;
    
    /** 新版视频控制器 */
    private NewVideoController newPlayer;
    
    /**
     * 构造函数
     * @param context RewardContext对象
     * @param adModel AdModel对象
     */
    public RewardVideoManager(RewardContext context, AdModel adModel) {
        // 检查广告是否启用新播放器
        useNewPlayer = adModel.isNewPlayerEnabled();
        
        // For playable ads the new path uses PlayableVideoController, which is stored in the
        // NewVideoController-typed field. Non-playable ads get a plain NewVideoController.
        if (useNewPlayer) {
            // 判断是否为可玩广告，使用不同的播放器实现
            newPlayer = AdModelUtils.isPlayable(adModel) ? new PlayableVideoController(context) : new NewVideoController(context);
        } else {
            // 使用旧版播放器
            legacyPlayer = new LegacyVideoController(context);
        }
    }
    
    /** 检查视频是否正在播放 */
    public boolean isPlaying() {
        // Only the legacy path can report playing, so on the new path this always returns false.
        return legacyPlayer != null && legacyPlayer.isPlaying();
    }

    /** 检查视频播放是否已到达指定位置 */
    public boolean isReachedDuration(int position) {
        if (useNewPlayer) {
            if (newPlayer != null) {
                // The new controller decides by its own state.
                return newPlayer.isReachedDuration();
            }
        } else {
            // The current position is compared against position. With the new player, the position
            // argument is ignored entirely.
            if (legacyPlayer != null && legacyPlayer.getCurrentPosition() >= position) {
                return true;
            }
        }
        return false;
    }

    /**
     * Has no effect on the new path.
     */
    public void setPlayState(int state) {
        if (legacyPlayer != null) {
            legacyPlayer.setPlayState(state);
        }
    }

    /** 获取当前视频播放进度百分比 */
    public float getPlayRatio() {
        if (legacyPlayer != null) {
            return legacyPlayer.getPlayRatio();
        }
        // Returns 0 on the new path, so ratio-based checks there never advance.
        return 0;
    }

    /** 检查视频是否静音 */
    public boolean isMuted() {
        if (legacyPlayer != null) {
            return legacyPlayer.isMuted();
        }
        // On the new path this reports muted (true) even though no legacy player exists.
        return true;
    }

    public void setMuted(boolean isMuted) {
        if (legacyPlayer != null) {
            legacyPlayer.setMuted(isMuted);
        }
    }

    public PlayerInfo getPlayerInfo() {
        if (legacyPlayer != null) {
            return legacyPlayer.getPlayerInfo();
        }
        // Returns null on the new path, so callers must null-check the result.
        return null;
    }

    public void play() {
        if (useNewPlayer) {
            if (newPlayer != null) {
                newPlayer.play();
            }
        } else {
            if (legacyPlayer != null) {
                legacyPlayer.play();
            }
        }
    }

    /**
     * pause and resume act only on the legacy player, and both do nothing on the new path.
     */
    public void pause() {
        if (legacyPlayer != null) {
            legacyPlayer.pause();
        }
    }

    public void resume() {
        if (legacyPlayer != null) {
            legacyPlayer.resume();
        }
    }

    /** 检查当前视频是否已播放完成 */
    public boolean isPlaybackComplete() {
        if (legacyPlayer != null) {
            return legacyPlayer.isPlaybackComplete();
        }
        // Returns false on the new path.
        return false;
    }


    /**
     * type is passed through unchanged, and the method returns 0 on the new path.
     */
    public int getDisplayTime(int type) {
        if (legacyPlayer != null) {
            return legacyPlayer.getDisplayTime(type);
        }
        return 0;
    }

    /** 释放视频资源 */
    public void release() {
        if (legacyPlayer != null) {
            legacyPlayer.release();
        }
    }

    /** 更新播放器配置 */
    public void updateConfig(JSONObject config) {
        if (legacyPlayer != null) {
            legacyPlayer.updateConfig(config);
        }
    }

    /** 设置视频静音模式 */
    public void setSilentMode(boolean isSilent) {
        if (legacyPlayer != null) {
            legacyPlayer.setSilentMode(isSilent);
        }
    }

    /**
     * Loading with a start time and mute flag exists only on the legacy path.
     */
    public void loadVideo(int playCurTime, AdModel adModel, boolean isMute) {
        if (legacyPlayer != null) {
            legacyPlayer.loadVideo(playCurTime, adModel, isMute);
        }
    }

    /**
     * Returns 0 on the new path.
     */
    public long getCurrentPosition() {
        if (legacyPlayer != null) {
            return legacyPlayer.getCurrentPosition();
        }
        return 0;
    }


    /** 停止视频播放 */
    public void stopPlayback() {
        if (legacyPlayer != null) {
            legacyPlayer.stopPlayback();
        }
    }

    /** 设置视频播放时长 */
    public void setPlayDuration(int duration) {
        if (legacyPlayer != null) {
            legacyPlayer.setPlayDuration(duration);
        }
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        if (legacyPlayer != null) {
            legacyPlayer.setDownloadListener(downloadListener);
        }
    }

    public void setPlayerVisible(boolean visible) {
        if (legacyPlayer != null) {
            legacyPlayer.setPlayerVisible(visible);
        }
    }
    /**
     * Returns null on the new path, because the new controller exposes no VideoController here.
     */
    public VideoController getVideoController() {
        if (legacyPlayer != null) {
            return legacyPlayer.getVideoController();
        }
        return null;
    }

    public void setVideoPath(String videoPath) {
        if (legacyPlayer != null) {
            legacyPlayer.setVideoPath(videoPath);
        }
    }

    /**
     * Event recording and play-result reporting are forwarded only to the legacy player.
     */
    public void recordEvent(int type, String eventType, String extra) {
        if (legacyPlayer != null) {
            legacyPlayer.recordEvent(type, eventType, extra);
        }
    }

    public void reportPlayResult(boolean completed, String status, int duration) {
        if (legacyPlayer != null) {
            legacyPlayer.reportPlayResult(completed,status,duration);
        }
    }

    /** 设置触摸事件是否启用 */
    public void setTouchEnabled(boolean enabled) {
        if (legacyPlayer != null) {
            legacyPlayer.setTouchEnabled(enabled);
        }
    }

    /** 设置播放器准备就绪状态 */
    public void setPlayerReady(boolean ready) {
        if (legacyPlayer != null) {
            legacyPlayer.setPlayerReady(ready);
        }
    }

    public void setCoverImage(String coverImage) {
        if (legacyPlayer != null) {
            legacyPlayer.setCoverImage(coverImage);
        }
    }

    /** 释放所有资源 */
    public void dispose() {
        if (legacyPlayer != null) {
            legacyPlayer.dispose();
        }
    }

    /** 设置视频ID */
    public void setVideoId(String videoId) {
        if (legacyPlayer != null) {
            legacyPlayer.setVideoId(videoId);
        }
    }

    /** 设置播放倍速比例 */
    public void setPlayRate(int ratio) {
        if (useNewPlayer) {
            if (newPlayer != null) {
                newPlayer.setPlayRate(ratio);
            }
        } else {
            if (legacyPlayer != null) {
                legacyPlayer.setPlayRate(ratio);
            }
        }
    }

    /** 设置播放器回调 */
    public void setPlayerCallback(VideoPlayerCallback callback) {
        if (useNewPlayer) {
            if (newPlayer != null) {
                newPlayer.setPlayerCallback(callback);
            }
        } else {
            if (legacyPlayer != null) {
                legacyPlayer.setPlayerCallback(callback);
            }
        }
    }

    /** 开始播放视频 */
    public void start() {
        if (useNewPlayer) {
            if (newPlayer != null) {
                newPlayer.start();
            }
        } else {
            if (legacyPlayer != null) {
                legacyPlayer.start();
            }
        }
    }

    /** 准备加载视频 */
    public void prepare() {
        if (useNewPlayer) {
            if (newPlayer != null) {
                newPlayer.prepare();
            }
        } else {
            if (legacyPlayer != null) {
                legacyPlayer.prepare();
            }
        }
    }

    /** 停止视频播放 */
    public void stopVideo() {
        if (useNewPlayer) {
            if (newPlayer != null) {
                newPlayer.stopVideo();
            }
        } else {
            if (legacyPlayer != null) {
                legacyPlayer.stopVideo();
            }
        }
    }

    /** 重置播放器状态 */
    public void reset() {
        // Checks only newPlayer, which is null on the legacy path, so this does nothing there.
        if (newPlayer != null) {
            newPlayer.reset();
        }
    }

    public void seekTo(int timeMs) {
        if (useNewPlayer) {
            if (newPlayer != null) {
                // The int milliseconds are widened to long for both controllers.
                newPlayer.seekTo((long) timeMs);
            }
        } else {
            if (legacyPlayer != null) {
                legacyPlayer.seekTo((long) timeMs);
            }
        }
    }

    /** 设置视频可见性 */
    public void setVideoVisible(int playMode) {
        // For example, on the new path playMode 0 or 1 updates newPlayer, while 2 falls to the
        // else branch, where legacyPlayer is null and nothing happens. On the legacy path, 1 is
        // skipped and 0 or 2 update legacyPlayer.
        if (useNewPlayer && playMode != MODE_NATIVE) {
            if (newPlayer != null) {
                newPlayer.updateVideoVisibility();
            }
        } else {
            if (legacyPlayer != null && playMode != MODE_PLAYABLE) {
                legacyPlayer.updateVideoVisibility();
            }
        }
    }

    /** 设置视频监听器 */
    public void setVideoListener(VideoPlayerView nativeVideoTsView, boolean isAutoPlay) {
        if (useNewPlayer) {
            if (newPlayer != null) {
                // The new path ignores nativeVideoTsView and passes only the autoplay flag.
                newPlayer.setAutoPlay(isAutoPlay);
            }
        } else {
            if (legacyPlayer != null) {
                legacyPlayer.setVideoListener(nativeVideoTsView,isAutoPlay);
            }
        }
    }

    /** 设置声音开关状态 */
    public void setSoundEnabled(boolean status) {
        // Sound is toggled only on the new path, and the legacy path uses setMuted instead.
        if (newPlayer != null) {
            newPlayer.setSoundEnabled(status);
        }
    }

    /** 检查视频是否准备就绪 */
    public boolean isVideoReady(int playMode) {
        // On the new path only playMode 1 asks newPlayer. Other modes fall to the else branch,
        // where legacyPlayer is null, so the result is false. The legacy path ignores playMode.
        if (useNewPlayer && playMode == MODE_PLAYABLE) {
            if (newPlayer != null) {
                return newPlayer.isVideoReady();
            }
        } else {
            if (legacyPlayer != null) {
                return legacyPlayer.isVideoReady();
            }
        }
        return false;
    }

    /** 取消视频加载 */
    public void cancelLoading() {
        // Does nothing on the legacy path.
        if (newPlayer != null) {
            newPlayer.cancelLoading();
        }
    }
}
