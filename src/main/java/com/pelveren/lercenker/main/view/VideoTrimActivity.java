/*
 * Lets the user pick a segment of a local video and cut it out. The video plays at the top, and a
 * horizontal strip of thumbnails with a range seek bar over it sets the selection. Selection times
 * are kept in milliseconds in mBeginTime and mEndTime: the bar's values plus mScrollPos, the time
 * the strip has been scrolled past. The scroll listener, the range bar listener and the playback
 * loop all read and write these fields. Setup runs in order: onCreate builds views and helpers,
 * initData hands the path to the player, and playerPrepared then creates the range bar, fixes the
 * pixel/ms ratios and starts frame extraction. Playback loops inside the selection through a
 * runnable polled on mSyncHandler, and the cut button trims the selection to a new file and shares
 * it.
 */
package com.pelveren.lercenker.main.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.android.corebase.share.XShare;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.adapter.VideoTrimmerAdapter;
import com.pelveren.lercenker.base.BaseMVPActivity;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.util.DateUtil;
import com.pelveren.lercenker.common.util.FileUtil;
import com.pelveren.lercenker.common.util.WeakHandler;
import com.pelveren.lercenker.common.view.AntiShakeClickListener;
import com.pelveren.lercenker.common.view.MediaController;
import com.pelveren.lercenker.common.view.RangeSeekBarView;
import com.pelveren.lercenker.common.view.SpacesItemDecoration;
import com.pelveren.lercenker.common.view.VideoView;
import com.pelveren.lercenker.main.contract.Default;
import com.pelveren.lercenker.main.presenter.DefaultPresenter;
import com.pelveren.open.android.sr.Creator;
import com.pelveren.open.android.sr.FrameExtractor;
import com.pelveren.open.android.sr.Trim;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import com.hjq.toast.ToastUtils;

public class VideoTrimActivity extends
        BaseMVPActivity<Default.View, DefaultPresenter> implements Default.View, WeakHandler.IHandler {

    /**
     * Bundle keys written by jump and read back by initData; both sides must use the same
     * constants.
     */
    private static final String EXTRA_PATH = "PATH";
    private static final String EXTRA_NAME = "NAME";
    private static final String EXTRA_DATETIME = "DATETIME";
    /**
     * Request code that jump passes to startActivityForResult, so the caller can recognise this
     * screen's result.
     */
    public static final int VIDEO_TRIM_REQUEST_CODE = 0x01;

    private VideoView mPlayerView;
    private TextView mTitleTv;
    private TextView mFileDateTimeTv;
    private RecyclerView mThumbnailRv;
    private ImageView mThumbnailSeekBar;
    private TextView mStartTimeTv;
    private TextView mEndTimeTv;
    private LinearLayout mVideoTrimRangeSeekBarContainer;
    private RangeSeekBarView mThumbnailRangeSeekBar;
    private VideoTrimmerAdapter mVideoTrimmerAdapter;
    private FrameExtractor mFrameExtractor;
    private FrameLayout mVideoFrameLayout;
    private String mFilePath;
    /**
     * End of the selection in ms of the video: the bar's max value plus mScrollPos, raised to at
     * least 5000 by the listeners.
     */
    private long mEndTime;
    /**
     * Time in ms hidden to the left of the strip, computed as mAverageMsPx times the scrolled
     * pixels; added to the bar's relative values to get absolute times.
     */
    private long mScrollPos = 0;
    private long mBeginTime;
    /**
     * Starts as the screen width in pixels and is shrunk in playerPrepared for videos under 60 s;
     * it is the pixel span that the initial selection covers.
     */
    private int mRangeSeekBarWith;
    /**
     * Milliseconds per pixel of the strip, set in playerPrepared; turns scroll distance into
     * mScrollPos.
     */
    private float mAverageMsPx;
    private String mOutPath;
    private ValueAnimator mThumbnailSeekBarAnimator;
    /**
     * Pixels per millisecond, the inverse of mAverageMsPx; places the moving playback indicator.
     */
    private float mAveragePxMs;
    /**
     * Delivers messages to handleMessage and runs mAnimationRunnable; it is set to null in
     * releaseHandler, so it must not be used after onDestroy.
     */
    private WeakHandler mSyncHandler;

    /**
     * 裁剪组件.
     */
    private Trim mTrim;
    /**
     * Set first thing in onDestroy and checked by the frame-extraction callback, so frames that
     * arrive after destruction are dropped.
     */
    boolean mDestroy = false;

    /**
     * 事件常量.
     */
    interface Event {
        int GET_PLAY_PROGRESS = 0;
        int UPGRADE_THUMBNAIL_LIST = 1;
        int SYNC_THUMBNAIL_TO_PLAYER = 2;
        int SYNC_PLAYER_TO_THUMBNAIL = 3;
    }

    /**
     * Click handler shared by the back and cut buttons, told apart by view id.
     */
    private final View.OnClickListener onClickListener = new AntiShakeClickListener() {
        @Override
        public void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.video_trim_header_back:
                    finish();
                    break;
                case R.id.video_trim_header_cut:
                    String trimName = getTrimName(mFilePath);
                    // The output goes to the cut-media directory under the timestamp name from
                    // getTrimName.
                    mOutPath =  FileConstant.CUT_MEDIA_DIR_PATH+ File.separator+trimName;
                    //初始化
                    mTrim.setInputOutput(mFilePath, mOutPath);
                    // Trims synchronously on the click thread, passing the current selection in
                    // ms; only Trim.RESULT_OK counts as success.
                    int result = mTrim.trim(mBeginTime, mEndTime);
                    if (result == Trim.RESULT_OK) {
                        ToastUtils.show(getString(R.string.clip_video_edit_success));
                        FileUtil.scannerMediaFile(VideoTrimActivity.this, new File(mOutPath));
                        // After a media scan of the new file it is shared through the file
                        // provider; the share title is the trim name with any "_cut" removed.
                        XShare.share(VideoTrimActivity.this, mOutPath, "com.pelveren.hunter.fileprovider", trimName.replace("_cut",""));
                    } else {
                        ToastUtils.show(getString(R.string.clip_video_edit_failed));
                    }
                    break;
            }
        }
    };

    /**
     * Keeps the selection absolute while the thumbnail strip scrolls: the bar's thumbs stay put on
     * screen, so scrolling shifts both times by mScrollPos.
     */
    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Example at about 55.6 ms/px: scrolling 540 px gives mScrollPos near 30000, so a
                // bar selection of 0–60000 becomes 30000–90000.
                mScrollPos = (long) (mAverageMsPx * calcScrollXDistance());
                mBeginTime = mThumbnailRangeSeekBar.getSelectedMinValue() + mScrollPos;
                mEndTime = mThumbnailRangeSeekBar.getSelectedMaxValue() + mScrollPos;
                if (null != mPlayerView) {
                    mPlayerView.seekTo(mBeginTime);
                    mPlayerView.start();
                }
                // Only the end is clamped, to match the 5000 ms minimum set on the bar with
                // setMinShootTime; the begin time is left as computed.
                if (mEndTime < 5000) {
                    mEndTime = 5000;
                }
                changerStartEndTime();
                mThumbnailRangeSeekBar.setStartEndTime(mBeginTime, mEndTime);
                mThumbnailRangeSeekBar.invalidate();
            } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING ||
                newState == RecyclerView.SCROLL_STATE_SETTLING) {
                if (mThumbnailSeekBar.getVisibility() == View.VISIBLE) {
                    mThumbnailSeekBar.setVisibility(View.GONE);
                    pauseThumbnailSeekBarAnimation();
                }
                if (null != mPlayerView) {
                    if (mPlayerView.isPlaying()) {
                        mPlayerView.pause();
                    }
                }
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Called on every scroll step; it refreshes the time labels and bar but does not seek,
            // which happens only at idle.
            mScrollPos = (long) (mAverageMsPx * calcScrollXDistance());
            mBeginTime = mThumbnailRangeSeekBar.getSelectedMinValue() + mScrollPos;
            mEndTime = mThumbnailRangeSeekBar.getSelectedMaxValue() + mScrollPos;
            changerStartEndTime();
            mThumbnailRangeSeekBar.setStartEndTime(mBeginTime, mEndTime);
            mThumbnailRangeSeekBar.invalidate();
        }
    };

    /**
     * 计算滑动距离.
     *
     * @return 滑动的位移
     */
    private int calcScrollXDistance() {
        RecyclerView.LayoutManager layoutManager = mThumbnailRv.getLayoutManager();
        int position = 0;
        if (layoutManager != null) {
            position = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
        }
        View firstVisibleChildView = null;
        if (layoutManager != null) {
            firstVisibleChildView = layoutManager.findViewByPosition(position);
        }
        int itemWidth = firstVisibleChildView != null ? firstVisibleChildView.getWidth() : 0;
        return (position) * itemWidth - (firstVisibleChildView != null ? firstVisibleChildView.getLeft() : 0);
    }

    /**
     * Posted on mSyncHandler; updateVideoProgress reposts it every 100 ms until playback nears the
     * selection end.
     */
    private final Runnable mAnimationRunnable = () -> updateVideoProgress();

    /**
     * The bar reports min and max relative to the visible window, so mScrollPos is added to get
     * video times. Dragging hides the indicator and pauses, releasing seeks to the new begin time
     * and plays, and the labels update on every callback.
     */
    private RangeSeekBarView.OnRangeSeekBarChangeListener onRangeSeekBarChangeListener = (bar, minValue, maxValue, action, isMin, pressedThumb) -> {
        mBeginTime = minValue + mScrollPos;
        mEndTime = maxValue + mScrollPos;
        if (mEndTime < 5000) {
            mEndTime = 5000;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                if (mThumbnailSeekBar.getVisibility() == View.VISIBLE) {
                    mThumbnailSeekBar.setVisibility(View.GONE);
                }
                if (null != mPlayerView) {
                    if (mPlayerView.isPlaying()) {
                        mPlayerView.pause();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (null != mPlayerView) {
                    mPlayerView.pause();
                    mPlayerView.seekTo(mBeginTime);
                    mPlayerView.start();
                }
                break;
            default:
                break;
        }
        changerStartEndTime();
        mThumbnailRangeSeekBar.setStartEndTime(mBeginTime, mEndTime);
    };


    /**
     * Whole seconds go to DateUtil.convertTime, so integer division truncates: 5999 ms shows as 5
     * s. An empty result leaves the label as it was.
     */
    private void changerStartEndTime() {
        String begin = DateUtil.convertTime(mBeginTime / 1000);
        String end = DateUtil.convertTime(mEndTime / 1000);
        if (!TextUtils.isEmpty(begin)) {
            mStartTimeTv.setText(begin);
        }
        if (!TextUtils.isEmpty(end)) {
            mEndTimeTv.setText(end);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_trim);
        // Initial strip span is the full screen width; playerPrepared reads and may shrink it.
        mRangeSeekBarWith = getResources().getDisplayMetrics().widthPixels;
        // The handler must exist before initData, whose player listeners post to it.
        mSyncHandler = new WeakHandler(this);
        initView();
        // Both helpers are created before initData sets the video path, because playerPrepared,
        // run once the player is ready, uses mFrameExtractor.
        mFrameExtractor = Creator.createFrameExtractor();
        mTrim = Creator.createTrim();
        initData();
    }

    /**
     * Without an intent or extras it returns early, leaving the player with no path, so
     * playerPrepared never runs.
     */
    private void initData() {
        if (null == getIntent()) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        if (null == extras) {
            return;
        }
        mFilePath = extras.getString(EXTRA_PATH);
        String name = extras.getString(EXTRA_NAME);
        String dateTime = extras.getString(EXTRA_DATETIME);
        if (!TextUtils.isEmpty(mFilePath)) {
            // Each start of playback restarts the indicator animation and begins the once-a-second
            // GET_PLAY_PROGRESS chain in handleMessage.
            mPlayerView.setOnPlayListener(() -> {
                playingThumbnailSeekBarAnimation();
                Message message = mSyncHandler.obtainMessage();
                message.what = Event.GET_PLAY_PROGRESS;
                // Boxing 0 yields the cached Integer instance, the same object the stop listener
                // and playCompleted pass to removeCallbacksAndMessages, so the token matches by
                // identity.
                message.obj = Event.GET_PLAY_PROGRESS;
                mSyncHandler.sendMessage(message);
            });
            mPlayerView.setOnStopListener(() -> {
                pauseThumbnailSeekBarAnimation();
                // only the progress messages carry this token
                mSyncHandler.removeCallbacksAndMessages(Event.GET_PLAY_PROGRESS);
            });
            mPlayerView.setVideoPath(mFilePath);
        }
        if(!TextUtils.isEmpty(name)){
            mTitleTv.setText(name);
        }
        if(!TextUtils.isEmpty(dateTime)){
            mFileDateTimeTv.setText(dateTime);
        }
    }

    /**
     * Finds the views and wires the player and strip. The player autoplays, preparation leads to
     * playerPrepared and completion to playCompleted. The info listener returns true, so every
     * info event counts as handled.
     */
    private void initView() {
        ImageView backView = findViewById(R.id.video_trim_header_back);
        mTitleTv = findViewById(R.id.video_trim_header_title);
        ImageView cutView = findViewById(R.id.video_trim_header_cut);
        mPlayerView = findViewById(R.id.video_trim_player);
        mFileDateTimeTv = findViewById(R.id.video_trim_file_datetime_tv);
        mThumbnailRv = findViewById(R.id.video_trim_thumbnail_list);
        mThumbnailSeekBar = findViewById(R.id.video_trim_thumbnail_seekbar);
        mStartTimeTv = findViewById(R.id.start_time_tv);
        mEndTimeTv = findViewById(R.id.end_time_tv);
        mVideoTrimRangeSeekBarContainer =
                findViewById(R.id.video_trim_rangeseekbar_container);
        mVideoFrameLayout = findViewById(R.id.video_trim_thumbnail_container);

        MediaController mediaController = new MediaController(this);
        mediaController.enableGestureControl(false)
                .enableAutoRotation(false)
                .enableSimpleControl(true)
                .enableTitle(false);
        mPlayerView.setMediaController(mediaController);
        mPlayerView.enableAutoPlay(true);
        mPlayerView.setOnPreparedListener(iMediaPlayer -> playerPrepared());
        mPlayerView.setOnCompletionListener(iMediaPlayer -> playCompleted());
        mPlayerView.setOnInfoListener((mp, what, extra) -> true);
        backView.setOnClickListener(onClickListener);
        cutView.setOnClickListener(onClickListener);
        // Must stay a LinearLayoutManager, since calcScrollXDistance casts to it.
        mThumbnailRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mVideoTrimmerAdapter = new VideoTrimmerAdapter(this);
        mThumbnailRv.setAdapter(mVideoTrimmerAdapter);
        mThumbnailRv.addOnScrollListener(onScrollListener);
    }

    /**
     * Starts the screen only for an existing regular file, passing its absolute path, name and
     * formatted last-modified time; empty paths and directories are logged and ignored.
     */
    public static void jump(Activity activity, String filepath) {
        if(TextUtils.isEmpty(filepath)){
            Logger.e("文件路径为空");
            return;
        }
        File file = new File(filepath);
        if(!file.exists() || file.isDirectory()){
            Logger.e("文件不存在或者文件是一个目录");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PATH,file.getAbsolutePath());
        bundle.putString(EXTRA_NAME,file.getName());
        bundle.putString(EXTRA_DATETIME, FileUtil.formatTime(file.lastModified()));
        Intent intent = new Intent(activity, VideoTrimActivity.class);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent,VIDEO_TRIM_REQUEST_CODE);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses with the activity and restarts in onResume; mPlayerView is non-null here because
        // it is only cleared in onDestroy.
        mPlayerView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPlayerView.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before any cleanup so that late frame callbacks see it and return.
        mDestroy = true;
        if (mFrameExtractor != null) {
            mFrameExtractor.cancel();
        }
        if (mVideoTrimmerAdapter != null) {
            mVideoTrimmerAdapter.clearBitmaps();
        }
        if (null != mPlayerView) {
            mPlayerView.release();
            // Cleared so that the null checks in listeners and updateVideoProgress skip the
            // released player.
            mPlayerView = null;
        }
        releaseHandler();
    }

    /**
     * When playback reaches the end of the file, it stops the indicator and the progress chain and
     * loops back to the selection start.
     */
    private void playCompleted() {
        pauseThumbnailSeekBarAnimation();
        mSyncHandler.removeCallbacksAndMessages(Event.GET_PLAY_PROGRESS);
        if (null != mPlayerView) {
            mPlayerView.pause();
            mPlayerView.seekTo(mBeginTime);
            mPlayerView.start();
        }
    }

    /**
     * The animator is cancelled, and the polling runnable removed, only when the animator is
     * running; otherwise only the view animation is cleared.
     */
    private void pauseThumbnailSeekBarAnimation() {
        mThumbnailSeekBar.clearAnimation();
        if (mThumbnailSeekBarAnimator != null) {
            if (mThumbnailSeekBarAnimator.isRunning()) {
                mSyncHandler.removeCallbacks(mAnimationRunnable);
                mThumbnailSeekBarAnimator.cancel();
            }
        }
    }

    private void playerPrepared() {
        RelativeLayout.LayoutParams videoContainerLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Fits the player to screen width keeping the video's aspect ratio: a 1920×1080 video on a
        // 1080 px wide screen gets 1080 · 1080/1920 = 607 px. A non-positive height leaves the
        // layout unchanged.
        videoContainerLp.height = (int) ((getResources().getDisplayMetrics().widthPixels) * ((float) mPlayerView.getVideoHeight() / mPlayerView.getVideoWidth()));
        videoContainerLp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        videoContainerLp.addRule(RelativeLayout.BELOW, R.id.video_trim_header_container);
        if (videoContainerLp.height > 0) {
            mPlayerView.setLayoutParams(videoContainerLp);
        }
        long duration = mPlayerView.getDuration();
        mBeginTime = 0;
        // Videos under 60 s select their whole length, and the strip span is scaled to 1/60 of the
        // screen per second, with integer division. Example: 1080 / 60 = 18, times 30 s = 540 px,
        // giving 30000/540 ≈ 55.6 ms/px, the same rate as a full 60 s.
        if (duration < 60000L) {
            mEndTime = duration;
            int newWith = (int) (duration / 1000);
            mRangeSeekBarWith = mRangeSeekBarWith / 60 * newWith;
            mVideoFrameLayout.getLayoutParams().width = mRangeSeekBarWith;
        } else {
            mEndTime = 60000L;
        }
        mThumbnailRv.addItemDecoration(
                new SpacesItemDecoration(0, 60));
        // The bar is built here, after the duration is known, and added to its container; the
        // scroll listener depends on it existing.
        mThumbnailRangeSeekBar = new RangeSeekBarView(getBaseContext(), mBeginTime, mEndTime);
        mThumbnailRangeSeekBar.setSelectedMinValue(mBeginTime);
        mThumbnailRangeSeekBar.setSelectedMaxValue(mEndTime);
        mThumbnailRangeSeekBar.setStartEndTime(mBeginTime, mEndTime);
        mThumbnailRangeSeekBar.setMinShootTime(5000L);
        mThumbnailRangeSeekBar.setNotifyWhileDragging(true);
        mThumbnailRangeSeekBar.setOnRangeSeekBarChangeListener(onRangeSeekBarChangeListener);
        changerStartEndTime();
        mVideoTrimRangeSeekBarContainer.addView(mThumbnailRangeSeekBar);
        // The container width stands for the initial selection: 60 s, or the whole of a shorter
        // video. With a 1080 px screen and a video of 60 s or more, that is 60000/1080, about
        // 55.6 ms per pixel.
        mAverageMsPx = (mEndTime - mBeginTime) * 1f / mRangeSeekBarWith;
        mAveragePxMs = (mRangeSeekBarWith * 1.0f) / (mEndTime - mBeginTime);
        // Thumbnails are only accepted up to the whole seconds of the duration: a 12.5 s video
        // keeps at most 12. Each one added posts UPGRADE_THUMBNAIL_LIST so that the list refresh
        // runs in handleMessage.
        mFrameExtractor.getFrame(mFilePath, (Bitmap frame) -> {
            if (mDestroy) {
                return;
            }
            int thumbnailCount = mVideoTrimmerAdapter.getItemCount();
            // one thumbnail per second of video
            if (duration > 0 && thumbnailCount < duration / 1000) {
                mVideoTrimmerAdapter.addBitmaps(frame);
                Message message = mSyncHandler.obtainMessage();
                message.what = Event.UPGRADE_THUMBNAIL_LIST;
                message.obj = Event.UPGRADE_THUMBNAIL_LIST;
                mSyncHandler.sendMessage(message);
            }
        });
    }

    /**
     * Slides the indicator by animating its left margin linearly from the current position to
     * mEndTime, both within the visible window. The duration is the remaining milliseconds.
     * Example: 0.018 px/ms, position 10000, end 60000, no scroll: 180 → 1080 px over 50000 ms.
     */
    private void playingAnimation() {
        if (mThumbnailSeekBar.getVisibility() == View.GONE) {
            mThumbnailSeekBar.setVisibility(View.VISIBLE);
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mThumbnailSeekBar.getLayoutParams();
        mThumbnailSeekBarAnimator = ValueAnimator.ofInt(
                (int) (((mPlayerView.getCurrentPosition() - mScrollPos) * mAveragePxMs)),
                (int) ((mEndTime - mScrollPos) * mAveragePxMs))
                .setDuration((mEndTime - mScrollPos) - (mPlayerView.getCurrentPosition() - mScrollPos));
        mThumbnailSeekBarAnimator.setInterpolator(new LinearInterpolator());
        mThumbnailSeekBarAnimator.addUpdateListener(animation -> {
            layoutParams.leftMargin = (int) animation.getAnimatedValue();
            mThumbnailSeekBar.setLayoutParams(layoutParams);
        });
        mThumbnailSeekBarAnimator.start();
    }

    /**
     * Cancels any running animation before starting a new one, then starts the 100 ms
     * end-of-selection polling.
     */
    private void playingThumbnailSeekBarAnimation() {
        pauseThumbnailSeekBarAnimation();
        playingAnimation();
        mSyncHandler.post(mAnimationRunnable);
    }

    /**
     * Builds a name from the current local time as yyyy_MMdd_HHmmss plus the source suffix. It
     * returns null for an empty path or missing file. "a.b.mp4" takes "b", since only the part
     * after the first dot is kept. A name with no dot throws inside the try, so the result has no
     * extension.
     */
    protected String getTrimName(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()){
            return null;
        }
        String fileName = file.getName();
        String fileType = null;
        // 取文件名中第一个"."之后的内容作为后缀
        try {
            String suffix = fileName.split("\\.")[1];
            fileType = suffix.split(Objects.requireNonNull(System.getProperty("line.separator")))[0];
        } catch (Exception e) {
            e.printStackTrace();
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MMdd_HHmmss",
                Locale.getDefault());
        Date date = Calendar.getInstance().getTime();
        String newName = formatter.format(date);

        if (fileType != null) {
            newName += "." + fileType;
        }
        return newName;
    }

    @NonNull
    @Override
    protected DefaultPresenter createPresenter() {
        return new DefaultPresenter(this);
    }

    /**
     * A null token removes every pending message and callback, progress chain and polling runnable
     * included.
     */
    private void releaseHandler() {
        if(mSyncHandler != null){
            mSyncHandler.removeCallbacksAndMessages(null);
            mSyncHandler = null;
        }
    }

    /**
     * GET_PLAY_PROGRESS reposts itself each second with the same cached Integer token, so the
     * chain runs until a removal by that token. SYNC_PLAYER_TO_THUMBNAIL scrolls to the item for
     * the current second: 12500 ms gives item 12.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case Event.GET_PLAY_PROGRESS:
                Message message = mSyncHandler.obtainMessage();
                message.what = Event.GET_PLAY_PROGRESS;
                message.obj = 0;
                mSyncHandler.sendMessageDelayed(message, DateUtils.SECOND_IN_MILLIS);
                break;
            case Event.UPGRADE_THUMBNAIL_LIST:
                mVideoTrimmerAdapter.notifyDataSetChanged();
                break;
            case Event.SYNC_PLAYER_TO_THUMBNAIL:
                long currentPos = mPlayerView.getCurrentPosition();
                mThumbnailRv.scrollToPosition((int) (currentPos / DateUtils.SECOND_IN_MILLIS));
                break;
        }
    }

    /**
     * Polls every 100 ms. Within 300 ms of mEndTime it pauses, seeks to mBeginTime and starts
     * again, sleeping 10 ms between steps on the handler's thread. It does not repost itself in
     * that branch. Example: with an end of 60000, looping starts at 59700.
     */
    private void updateVideoProgress() {
        if (null == mPlayerView) {
            return;
        }
        long currentPosition = mPlayerView.getCurrentPosition();
        if (currentPosition >= (mEndTime - 300L)) {
            if (null != mPlayerView) {
                mPlayerView.pause();
                SystemClock.sleep(10);
                mPlayerView.seekTo(mBeginTime);
                SystemClock.sleep(10);
                mPlayerView.start();
            }
        } else {
            mSyncHandler.postDelayed(mAnimationRunnable, 100);
        }
    }
}
