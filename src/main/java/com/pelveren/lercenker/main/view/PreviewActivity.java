/*
 * Drives the live-preview screen for a connected device: it plays the device's stream in an
 * XLiveVideoView, shows battery, storage, resolution and recording-time state, and lets the user
 * switch work modes, record or capture, toggle hotkeys and open a side menu. User actions go to
 * PreviewPresenter, and the presenter reports state back through the Preview.View callbacks, which
 * only update widgets, sounds, timers and the player. Two locks run through the class: recording
 * or a timed photo blocks the drawer and mode switching, and clicks are dropped while the mode
 * list is still moving. The recording clock is counted on a background Timer by RecTimerTask and
 * posted back to the UI thread. Every way out of the page (back, disconnect, power off, Wi-Fi
 * loss) goes through doPageFinish, which runs only once.
 */
package com.pelveren.lercenker.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.adapter.WorkModeListAdapter;
import com.pelveren.lercenker.base.BaseConnectableActivity;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.common.entity.WorkMode;
import com.pelveren.lercenker.common.util.CenterSnapHelper;
import com.pelveren.lercenker.common.util.ScaleLayoutManager;
import com.pelveren.lercenker.common.util.UnitConverter;
import com.pelveren.lercenker.common.util.WorkModeUtil;
import com.pelveren.lercenker.common.view.AntiShakeClickListener;
import com.pelveren.lercenker.main.contract.Preview;
import com.pelveren.lercenker.main.presenter.PreviewPresenter;
import com.pelveren.lercenker.model.DeviceManager;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.LinkCode;
import com.pelveren.xplayer.XLiveVideoView;
import com.google.android.material.navigation.NavigationView;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IMediaPlayer;

import com.hjq.toast.ToastUtils;

/**
 * The preview page
 *
 */
public class PreviewActivity extends BaseConnectableActivity<Preview.View, PreviewPresenter>
        implements Preview.View {

    /**
     * Intent extra keys written by go() and read back in processIntentData and saveDevice.
     */
    private static final String EXTRA_DEVICE_INFO = "extra_device_info";
    private static final String EXTRA_TARGET_WORK_MODE = "extra_target_work_mode";
    /**
     * Added in initMenuFragment; the drawer listener raises its maximum lifecycle to RESUMED only
     * while the drawer is open.
     */
    private MenuFragment menuFragment = null;

    private DrawerLayout mRootContainerDl;
    private RelativeLayout mMainContainerRl;
    private RelativeLayout mTitleContainerRl;
    private RelativeLayout mPlayerContainerRl;

    /**
     * the hot key list
     */
    private LinearLayout mHotKeyContainerRl;

    private TextView mResolutionStateTv;
    private ImageView mBatteryStateIv;
    private ImageView mTFCardStateIv;

    private ImageView mAudioHotKeyIv;
    private ImageView mPipHotKeyIv;
    private ImageView mSnapshotHotKeyIv;
    private ImageView mFullScreenHotKeyIv;
    private ImageView mIrLedHotKeyIv;

    private ImageView mRecordHotKeyIv;
    private TextView mRecordingTimeTv;
    private TextView mTimedCaptureTipTv;

    /**
     * Layout state that only onPortraitOrientation and onLandscapeOrientation change; each of them
     * returns early when the state already matches, so the hotkey bar is never moved twice for the
     * same orientation.
     */
    private boolean mPortrait = true;
    /**
     * Fallback player height for portrait (220 dp in pixels), used when the video size does not
     * give a positive height.
     */
    private int mHeightOnPortrait;
    private ImageView mMediaFileIv;
    private RecyclerView mWorkModeRecyclerView;

    private WorkModeListAdapter mWorkModeListAdapter;
    private CenterSnapHelper mCenterSnapHelper;
    private ScaleLayoutManager mRecyclerLayoutManager;
    /**
     * True from the moment the mode list leaves the idle state until the idle handling finishes;
     * the click listener ignores every click while it is set.
     */
    private boolean mWorkModeListViewScrolling;
    /**
     * Pulses the record button while a timed photo is counting down.
     */
    private AlphaAnimation mBreatheAnim;


    /**
     * the sound pool: only for play local audio resource
     */
    private SoundPool mSoundPool;
    /**
     * Ids returned by SoundPool.load; playSound plays them and onDestroy unloads them.
     */
    private int mRecStartSoundID;
    private int mRecStopSoundID;
    private int mCaptureSoundID;

    private XLiveVideoView mPlayerView;
    /**
     * Last snapped device angle (0, 90, 180 or 270) or ORIENTATION_UNKNOWN; raw angles between the
     * snap bands leave it unchanged.
     */
    private int mCurrentOrientation;
    private OrientationEventListener mOrientationEventListener = null;
    /**
     * At most one recording timer exists; it is replaced in onRecTimeChanged and cancelled when
     * recording stops and in onStop.
     */
    private Timer mRecTimer = null;

    /**
     * Last non-empty stream URL; while it is empty, recreatePlayer does nothing.
     */
    private String mPlayUrl = "";
    /**
     * Consecutive player errors since the last successful prepare.
     */
    private int mPlayerRetryCounter = 0;
    /**
     * Reused buffer for stream snapshots, shown as the media-file thumbnail and recycled in
     * onDestroy.
     */
    private Bitmap mThumbBitmap = null;
    /**
     * Makes doPageFinish run only once, because back, Wi-Fi loss, device notifications and
     * disconnects can each call it.
     */
    private boolean finished = false;


    /**
     * A successful prepare resets the retry budget and resizes the player, now that the stream's
     * real video width and height are known.
     */
    private final IMediaPlayer.OnPreparedListener onPreparedListener = player -> {
        mPlayerRetryCounter = 0;
        resizePlayerView(mPortrait);
    };

    /**
     * Errors 1, 2 and 3 each rebuild the player; the fourth and later only log. Only a successful
     * prepare resets the count. Returning true reports the error as handled.
     */
    private final IMediaPlayer.OnErrorListener onErrorListener = (mp, what, extra) -> {
        mPlayerRetryCounter++;
        if (mPlayerRetryCounter <= 3) {
            recreatePlayer();
        } else {
            Logger.w("player retry three times, will not retry again");
        }
        return true;
    };

    /**
     * process the click event
     */
    private final View.OnClickListener mOnViewClickListener = new AntiShakeClickListener() {
        @SuppressLint("NonConstantResourceId")
        @Override
        public void onSingleClick(View v) {
            // Clicks that land while the mode list is scrolling or snapping are dropped, so
            // nothing acts on a mode that is about to change.
            if (mWorkModeListViewScrolling) {
                return;
            }
            switch (v.getId()) {
                //title start
                case R.id.preview_title_back: {
                    doPageFinish();
                }
                break;

                case R.id.preview_title_menu: {
                    // An open drawer is always closed first; it can only be opened when neither
                    // recording nor a timed photo is running.
                    if (mRootContainerDl.isDrawerOpen(GravityCompat.END)) {
                        mRootContainerDl.closeDrawers();
                    } else if (mPresenter.isRecording()) {
                        showToast(R.string.preview_tip_stop_rec);
                    } else if (mPresenter.isTimerPhoto()) {
                        showToast(R.string.preview_tip_stop_photo);
                    } else {
                        mRootContainerDl.openDrawer(GravityCompat.END);
                    }
                }
                break;

                //title end

                case R.id.preview_player_view: {
                    // The hotkey bar and the device-state strip are toggled together, both
                    // following the hotkey bar's current visibility; setViewVisible uses
                    // INVISIBLE, so the layout does not shift.
                    boolean isHotKeyVisible = mHotKeyContainerRl.getVisibility() == View.VISIBLE;
                    setViewVisible(R.id.preview_hotkey_container, !isHotKeyVisible);
                    setViewVisible(R.id.preview_device_state_container, !isHotKeyVisible);
                }
                break;

                case R.id.preview_hotkey_audio: {
                    // The microphone toggle acts only in modes 1 and 1015; in any other mode the
                    // tap does nothing.
                    if (1 == mPresenter.getCurrentWorkMode().getMode()
                            || 1015 == mPresenter.getCurrentWorkMode().getMode()) {
                        mPresenter.setMicState();
                        MobclickAgent.onEvent(PreviewActivity.this, "clickOtherModel", "microphone");
                    }
                }
                break;

                case R.id.preview_hotkey_pip: {
                    mPresenter.setPIPStyleState();
                    MobclickAgent.onEvent(PreviewActivity.this, "clickOtherModel", "pip");
                }
                break;

                case R.id.preview_hotkey_ir_led: {
                    mPresenter.setIRLedState();
                }
                break;

                case R.id.preview_hotkey_snapshot: {
                    // A still capture from this hotkey is only allowed during a recording;
                    // otherwise a tip is shown.
                    if (!mPresenter.isRecording()) {
                        showToast(R.string.preview_tip_not_rec_mode);
                    } else {
                        mPresenter.captureWhenRecording();
                        MobclickAgent.onEvent(PreviewActivity.this,"clickOtherModel","snapshot");
                    }
                }
                break;

                case R.id.preview_hotkey_player_full: {
                    // Only the requested orientation changes here; the layout itself is rearranged
                    // in onLandscapeOrientation and onPortraitOrientation.
                    if (mPortrait) {
                        forceSetLandscapeOrientation();
                        MobclickAgent.onEvent(PreviewActivity.this,"clickOtherModel","Portrait");
                    } else {
                        forceSetPortraitOrientation();
                        MobclickAgent.onEvent(PreviewActivity.this,"clickOtherModel","HorizontalScreen");
                    }
                }
                break;

                case R.id.preview_operation_media_file: {
                    mPresenter.checkStorageState();
                }
                break;

                case R.id.preview_operation_record: {
                    MobclickAgent.onEvent(PreviewActivity.this, "clickCamera");
                    mPresenter.captureOrRecord();
                }
                break;

                default:
                    break;
            }
        }
    };

    /**
     * While the drawer is closed, the menu fragment is capped at STARTED, and it is raised to
     * RESUMED while open, so its resume and pause follow the drawer's visibility.
     */
    private final DrawerLayout.SimpleDrawerListener mMenuOpenStateListener = new DrawerLayout.SimpleDrawerListener() {
        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            Logger.d("menu fragment on drawer closed");
            getSupportFragmentManager().beginTransaction().setMaxLifecycle(menuFragment, Lifecycle.State.STARTED).commit();
            // Each time the drawer closes, the presenter is asked to reload the live stream.
            mPresenter.reloadLiveStream();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            Logger.d("menu fragment on drawer opened");
            getSupportFragmentManager().beginTransaction().setMaxLifecycle(menuFragment, Lifecycle.State.RESUMED).commit();
        }
    };

    /**
     * Tapping a mode follows the same recording and timed-photo guards as the menu; tapping the
     * mode that is already current does nothing, and otherwise the list scrolls to the item before
     * the presenter switches mode.
     */
    private final WorkModeListAdapter.OnItemClickListener onWorkModeRecyclerItemClickListener = (position, mode) -> {
        if (mPresenter.isRecording()) {
            showToast(R.string.preview_tip_stop_rec);
        } else if (mPresenter.isTimerPhoto()) {
            showToast(R.string.preview_tip_stop_photo);
        } else if (!mode.equals(mPresenter.getCurrentWorkMode())) {
            mWorkModeRecyclerView.scrollToPosition(position);
            mPresenter.changeWorkMode(mode,true);
        }
    };

    /**
     * Mode switching by swipe: once the list settles at idle, the item the layout manager reports
     * as current becomes the new work mode if it differs from the presenter's.
     */
    private final RecyclerView.OnScrollListener onWorkModeRecyclerScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                if (mPresenter.isRecording()) {
                    showToast(R.string.preview_tip_stop_rec);
                } else if (mPresenter.isTimerPhoto()) {
                    showToast(R.string.preview_tip_stop_photo);
                } else {
                    int position = mRecyclerLayoutManager.getCurrentPosition();
                    if (mWorkModeListAdapter != null && mWorkModeListAdapter.getWorkModeList() != null) {
                        WorkMode mode = mWorkModeListAdapter.getWorkModeList().get(position);
                        if (!mode.equals(mPresenter.getCurrentWorkMode())) {
                            mCenterSnapHelper.attachToRecyclerView(recyclerView);
                            mPresenter.changeWorkMode(mode,true);
                            MobclickAgent.onEvent(PreviewActivity.this,"switchModel");
                        }
                    }
                }
                // Cleared only after the idle handling above, so clicks stay blocked until the
                // mode switch has been requested.
                mWorkModeListViewScrolling = false;
            } else {
                mWorkModeListViewScrolling = true;
            }
        }
    };


    @Override
    @NonNull
    protected PreviewPresenter createPresenter() {
        return new PreviewPresenter(this);
    }

    /**
     * Formats milliseconds as mm:ss, or hh:mm:ss once an hour is reached. For example, 65000 gives
     * "01:05", and 3725000 is 3725 s, which gives 1 h, 2 min, 5 s, or "01:02:05".
     */
    private static String stringForTime(long millis) {
        long seconds = millis / 1000;
        long sec = seconds % 60;
        long min = (seconds / 60) % 60;
        long hour = seconds / 3600;

        if (hour > 0) {
            return String.format(Locale.getDefault(),
                    "%02d:%02d:%02d", hour, min, sec);
        }

        return String.format(Locale.getDefault(),
                "%02d:%02d", min, sec);
    }

    /**
     * go preview page
     *
     */
    public static void go(Context context, int targetWorkMode, DeviceInfo device) {
        // The device is read back with getSerializableExtra, so it must be Serializable; the work
        // mode travels as a plain int.
        Intent intent = new Intent(context, PreviewActivity.class);
        intent.putExtra(EXTRA_TARGET_WORK_MODE, targetWorkMode);
        intent.putExtra(EXTRA_DEVICE_INFO, device);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: initView finds the widgets that initRecycler, initMenuFragment and the
        // callbacks use, so it must run first, and the intent is processed last, after the list
        // and listeners exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        initBreatheAnim();
        initView();
        initRecycler();
        initScreenOrientationListener();
        initSound();
        initMenuFragment();
        processIntentData();
    }

    @Override
    protected void onAppLifecycleChanged(boolean fromBackgroundToForeground) {
        super.onAppLifecycleChanged(fromBackgroundToForeground);
        Logger.d("onAppLifecycleChanged: %s", fromBackgroundToForeground);

    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then leaves landscape, and only from portrait with the
        // drawer closed does it leave the page.
        if (mRootContainerDl.isDrawerOpen(GravityCompat.END)) {
            mRootContainerDl.closeDrawers();
            return;
        }
        if (!mPortrait) {
            forceSetPortraitOrientation();
            return;
        }
        doPageFinish();
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void forceSetLandscapeOrientation() {
        // SENSOR_LANDSCAPE still lets the sensor choose between the two landscape sides.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private void forceSetPortraitOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    private void initBreatheAnim(){
        // Alpha runs from 1 down to 0.4 over 1700 ms and reverses forever, so one full pulse takes
        // 3400 ms.
        mBreatheAnim = new AlphaAnimation(1, 0.4f);
        mBreatheAnim.setDuration(1700);
        mBreatheAnim.setInterpolator(new LinearInterpolator());
        mBreatheAnim.setRepeatCount(Animation.INFINITE);
        mBreatheAnim.setRepeatMode(Animation.REVERSE);
    }

    private void initView() {
        mRootContainerDl = findViewById(R.id.preview_root_container);
        mMainContainerRl = findViewById(R.id.preview_main_layout);

        mTitleContainerRl = findViewById(R.id.preview_title_container);
        ImageView titleBackIv = findViewById(R.id.preview_title_back);
        ImageView titleMenuIv = findViewById(R.id.preview_title_menu);

        mPlayerContainerRl = findViewById(R.id.preview_player_container);
        mResolutionStateTv = findViewById(R.id.preview_device_state_resolution);
        mBatteryStateIv = findViewById(R.id.preview_device_state_battery);
        mTFCardStateIv = findViewById(R.id.preview_device_state_tf_card);
        mRecordingTimeTv = findViewById(R.id.preview_recording_timer);
        mTimedCaptureTipTv = findViewById(R.id.preview_timed_capture_state);

        mHotKeyContainerRl = findViewById(R.id.preview_hotkey_container);
        mAudioHotKeyIv = findViewById(R.id.preview_hotkey_audio);
        mPipHotKeyIv = findViewById(R.id.preview_hotkey_pip);
        mSnapshotHotKeyIv = findViewById(R.id.preview_hotkey_snapshot);
        mFullScreenHotKeyIv = findViewById(R.id.preview_hotkey_player_full);
        mIrLedHotKeyIv = findViewById(R.id.preview_hotkey_ir_led);

        mPlayerView = findViewById(R.id.preview_player_view);
        mMediaFileIv = findViewById(R.id.preview_operation_media_file);
        mRecordHotKeyIv = findViewById(R.id.preview_operation_record);

        mWorkModeRecyclerView = findViewById(R.id.preview_operation_mode_list);

        titleBackIv.setOnClickListener(mOnViewClickListener);
        titleMenuIv.setOnClickListener(mOnViewClickListener);

        mPlayerContainerRl.setOnClickListener(mOnViewClickListener);

        mAudioHotKeyIv.setOnClickListener(mOnViewClickListener);
        mPipHotKeyIv.setOnClickListener(mOnViewClickListener);
        mIrLedHotKeyIv.setOnClickListener(mOnViewClickListener);

        mSnapshotHotKeyIv.setOnClickListener(mOnViewClickListener);
        mFullScreenHotKeyIv.setOnClickListener(mOnViewClickListener);

        mPlayerView.setOnClickListener(mOnViewClickListener);
        mMediaFileIv.setOnClickListener(mOnViewClickListener);
        mRecordHotKeyIv.setOnClickListener(mOnViewClickListener);
        mRootContainerDl.addDrawerListener(mMenuOpenStateListener);
        MobclickAgent.onEvent(this,"preView");
    }


    private void initMenuFragment() {
        NavigationView menuContainer = findViewById(R.id.preview_menu_container);
        ViewGroup.LayoutParams params = menuContainer.getLayoutParams();
        // The menu container is stretched to the full screen width before the fragment is added.
        params.width = getResources().getDisplayMetrics().widthPixels;
        menuContainer.setLayoutParams(params);
        menuFragment = new MenuFragment();
        Logger.d("menu fragment init");
        // The fragment is added already capped at STARTED, so it is not resumed while the drawer
        // starts closed.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.preview_menu_container, menuFragment)
                .setMaxLifecycle(menuFragment, Lifecycle.State.STARTED)
                .commit();

    }

    private void initRecycler() {
        mRecyclerLayoutManager = new ScaleLayoutManager(this, UnitConverter.dp2px(this, 10), RecyclerView.HORIZONTAL);
        mCenterSnapHelper = new CenterSnapHelper();
        mWorkModeListAdapter = new WorkModeListAdapter();
        mWorkModeListAdapter.setOnItemClickListener(onWorkModeRecyclerItemClickListener);
        mWorkModeRecyclerView.setLayoutManager(mRecyclerLayoutManager);
        mWorkModeRecyclerView.addOnScrollListener(onWorkModeRecyclerScrollListener);
        mWorkModeRecyclerView.setAdapter(mWorkModeListAdapter);
    }

    private void initScreenOrientationListener() {
        mHeightOnPortrait = UnitConverter.dp2px(this, 220);
        // Snaps the raw angle to 0, 90, 180 or 270 only within 10 degrees of each, so an angle of
        // 45 keeps the previous value. When the snapped value changes and auto-rotate is on, the
        // requested orientation is reset to UNSPECIFIED, which releases an orientation forced by
        // the full-screen hotkey and lets the sensor rotate the screen again.
        mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_FASTEST) {
            @Override
            public void onOrientationChanged(int orientation) {
                int currentOrientation = mCurrentOrientation;
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    mCurrentOrientation = ORIENTATION_UNKNOWN;
                    return;
                }
                if (orientation > 350 || orientation < 10) {
                    mCurrentOrientation = 0;
                } else if (orientation > 80 && orientation < 100) {
                    mCurrentOrientation = 90;
                } else if (orientation > 170 && orientation < 190) {
                    mCurrentOrientation = 180;
                } else if (orientation > 260 && orientation < 280) {
                    mCurrentOrientation = 270;
                }
                try {
                    // do nothing when the screen orientation is locked
                    if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0) {
                        return;
                    }
                } catch (Settings.SettingNotFoundException e) {
                    // When the auto-rotate setting cannot be read, the exception is only printed
                    // and the code goes on as if rotation were unlocked.
                    e.printStackTrace();
                }
                if (currentOrientation != mCurrentOrientation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }

            }
        };
        // Enabled here and disabled in onDestroy.
        mOrientationEventListener.enable();
    }

    /**
     * initialize the sound pool
     */
    private void initSound() {
        mSoundPool = new SoundPool.Builder().build();
        mRecStartSoundID = mSoundPool.load(this, R.raw.startrecord, 1);
        mRecStopSoundID = mSoundPool.load(this, R.raw.stoprecord, 1);
        mCaptureSoundID = mSoundPool.load(this, R.raw.captrue, 1);
    }

    private void playSound(int soundID) {
        if (mSoundPool != null) {
            // Plays at full volume on both channels, with priority 0, no loop and normal rate; it
            // does nothing after onDestroy has cleared the pool.
            mSoundPool.play(soundID, 1, 1, 0, 0, 1);
        }
    }

    private void processIntentData() {
        if (getIntent() != null) {
            // Mode 1 is the default when the extra is missing; the device is saved only when the
            // extra holds one.
            int targetMode = getIntent().getIntExtra(EXTRA_TARGET_WORK_MODE, 1);
            saveDevice(getIntent());
            mPresenter.markCurrentWorkMode(targetMode);
        }else{
            mPresenter.markCurrentWorkMode(1);
            Logger.w("preview page get null intent");
        }

    }

    private void saveDevice(Intent data) {
        DeviceInfo deviceInfo = (DeviceInfo) data.getSerializableExtra(EXTRA_DEVICE_INFO);
        if (deviceInfo == null) {
            return;
        }
        mPresenter.saveDevice(deviceInfo);
    }

    /**
     * show current work mode
     *
     */
    @Override
    public void onWorkModeChanged(WorkMode workMode) {
        // Snapshot and audio hotkeys are shown only in mode 1; INVISIBLE keeps their space, so the
        // bar does not reflow between modes.
        if (workMode.getMode() == 1) {
            mSnapshotHotKeyIv.setVisibility(View.VISIBLE);
            mAudioHotKeyIv.setVisibility(View.VISIBLE);
        } else {
            mSnapshotHotKeyIv.setVisibility(View.INVISIBLE);
            mAudioHotKeyIv.setVisibility(View.INVISIBLE);
        }
        mWorkModeRecyclerView.scrollToPosition(mWorkModeListAdapter.getWorkModeList().indexOf(workMode));
        // Every mode change resets the record button to its start icon.
        mRecordHotKeyIv.setImageResource(R.mipmap.ic_preview_record_start);
    }

    @Override
    public void onWorkModeListInitialized(List<WorkMode> workModeList) {
        mWorkModeListAdapter.setWorkModeList(workModeList);
        mWorkModeListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResolutionValueChanged(String curResolution) {
        mResolutionStateTv.setText(curResolution);
    }

    @Override
    public void onTimerPhotoStateChanged(boolean isTiming) {
        // While a timed photo counts down, the mode list cannot scroll and the record button
        // pulses; when it ends, the capture sound plays, the thumbnail is refreshed from the
        // stream, and scrolling is enabled again.
        if (isTiming) {
            mRecyclerLayoutManager.setScrollable(false);
            mTimedCaptureTipTv.setVisibility(View.VISIBLE);
            mRecordHotKeyIv.startAnimation(mBreatheAnim);
        } else {
            playSound(mCaptureSoundID);
            // refresh thumb
            snapshot();
            mRecyclerLayoutManager.setScrollable(true);
            mTimedCaptureTipTv.setVisibility(View.GONE);
            mRecordHotKeyIv.clearAnimation();
        }
    }

    @Override
    public void onPIPStyleStateChanged(int pipState) {
        // State 0 hides the PIP hotkey; any other value shows it.
        if (pipState == 0) {
            mPipHotKeyIv.setVisibility(View.GONE);
        } else {
            mPipHotKeyIv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMicStateChanged(int micState) {
        // 1 shows the on icon, 2 the off icon, and any other value hides the key. A hidden key
        // comes back only through onWorkModeChanged in mode 1.
        if (micState == 1) {
            mAudioHotKeyIv.setImageResource(R.mipmap.ic_preview_audio_on);
        } else if (micState == 2) {
            mAudioHotKeyIv.setImageResource(R.mipmap.ic_preview_audio_off);
        } else {
            mAudioHotKeyIv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onIRLedStateChanged(int irState) {
        // Same mapping as the microphone, except that states 1 and 2 also make the key visible
        // again.
        if (irState == 1) {
            mIrLedHotKeyIv.setVisibility(View.VISIBLE);
            mIrLedHotKeyIv.setImageResource(R.mipmap.ic_preview_led_on);
        } else if (irState == 2) {
            mIrLedHotKeyIv.setVisibility(View.VISIBLE);
            mIrLedHotKeyIv.setImageResource(R.mipmap.ic_preview_led_off);
        } else {
            mIrLedHotKeyIv.setVisibility(View.GONE);
        }
    }

    @Override
    public void goMediaFilePage() {
        MobclickAgent.onEvent(this,"clickThumimage");
        // The player is released and this page finished before the file page is started, so the
        // preview is not kept running behind it.
        mPlayerView.release();
        DeviceFileActivity.go(this, mPresenter.getCurrentWorkMode().getMode(), mPresenter.getCurrentDeviceInfo());
        finish();
    }

    @Override
    public void onStorageStateChanged(int storageState) {
        switch (storageState) {
            // A removed card warns only when the device has no other storage; read-only and locked
            // cards stay silent, and any unlisted state shows a generic card error.
            case LinkCode.StorageState.LINK_CARD_OK:
                mTFCardStateIv.setVisibility(View.VISIBLE);
                break;
            case LinkCode.StorageState.LINK_CARD_REMOVED:
                mTFCardStateIv.setVisibility(View.GONE);
                if (!mPresenter.isMultipleStorageSupported()) {
                    showToast(R.string.tip_tf_card_none);
                }
                break;
            case LinkCode.StorageState.LINK_CARD_FULL:
                showToast(R.string.tip_tf_card_full);
                break;
            case LinkCode.StorageState.LINK_CARD_READ_ONLY:
            case LinkCode.StorageState.LINK_CARD_LOCKED:
                break;
            default:
                showToast(R.string.tip_tf_card_error);
        }
    }


    @Override
    public void onPortraitOrientation() {
        super.onPortraitOrientation();
        if (mPortrait) {
            return;
        }
        mTitleContainerRl.setVisibility(View.VISIBLE);
        // The hotkey bar is detached and re-added with new layout params: in portrait it sits
        // below the player, 26 dp high, with the title bar visible.
        mMainContainerRl.removeView(mHotKeyContainerRl);
        RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UnitConverter.dp2px(this, 26)
        );
        newParams.addRule(RelativeLayout.BELOW, R.id.preview_player_container);
        mHotKeyContainerRl.setLayoutParams(newParams);
        mMainContainerRl.addView(mHotKeyContainerRl);
        mPortrait = true;
        resizePlayerView(true);
        mFullScreenHotKeyIv.setImageResource(R.mipmap.ic_videoview_enlarge);
    }

    @Override
    public void onLandscapeOrientation() {
        super.onLandscapeOrientation();
        if (!mPortrait) {
            return;
        }
        // Landscape hides the title and overlays the 26 dp hotkey bar on the player's bottom edge
        // instead of placing it below.
        mTitleContainerRl.setVisibility(View.GONE);
        mMainContainerRl.removeView(mHotKeyContainerRl);
        RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                UnitConverter.dp2px(this, 26)
        );
        newParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.preview_player_container);
        mHotKeyContainerRl.setLayoutParams(newParams);
        mMainContainerRl.addView(mHotKeyContainerRl);
        mPortrait = false;
        resizePlayerView(false);
        mFullScreenHotKeyIv.setImageResource(R.mipmap.ic_videoview_narrow);
    }

    @Override
    public void toggleLoadingViewState(boolean isShow) {
        if (isShow) {
            // Uses one shared dialog instance for both show and cancel.
            LoadingDialog.getInstance().show();
        } else {
            LoadingDialog.getInstance().cancel();
        }
    }

    @Override
    protected void onDeviceNotification(int what, String notifyContent) {
        super.onDeviceNotification(what, notifyContent);
        // Wi-Fi loss, power-off and new-user notifications end the page; every other notification
        // goes to the presenter.
        if (what == LinkCode.NotifyCode.LINK_NOTIFY_WIFI_DISCONNECT) {
            showToast(R.string.wifi_disconnected);
            doPageFinish();
        } else if (what == LinkCode.NotifyCode.LINK_NOTIFY_POWER_OFF || what == LinkCode.NotifyCode.LINK_NOTIFY_NEW_USER) {
            doPageFinish();
        } else {
            mPresenter.processDeviceNotification(what, notifyContent);
        }
    }

    @Override
    public void onDeviceErrorState(int errorCode, int messageID) {
        // A full card always uses the fixed card-full text; the listed error codes show the
        // message id passed in, and any other code is ignored.
        switch (errorCode) {
            case LinkCode.StateCode.LINK_STATE_STORAGE_FULL:
                showToast(R.string.tip_tf_card_full);
                break;
            case LinkCode.StateCode.LINK_STATE_UNDEFINE:
            case LinkCode.StateCode.LINK_STATE_UNKNOWN_PROTOCOL:
            case LinkCode.StateCode.LINK_STATE_EXECUTE_FAIL:
            case LinkCode.StateCode.LINK_STATE_ILLEGAL_STATE:
            case LinkCode.StateCode.LINK_STATE_BATTERY_LOW:
            case LinkCode.StateCode.LINK_STATE_PARAM_ERROR:
            case LinkCode.StateCode.LINK_STATE_NO_MEMORY:
            case LinkCode.StateCode.LINK_STATE_FW_UPGRADE_ERROR:
            case LinkCode.StateCode.LINK_STATE_FW_STORAGE_ERROR:
            case LinkCode.StateCode.LINK_STATE_STORAGE_NONE:
            case LinkCode.StateCode.LINK_STATE_FILE_WR_ERROR:
            case LinkCode.StateCode.LINK_STATE_FILE_DELETE_FAIL:
            case LinkCode.StateCode.LINK_STATE_FILE_ERROR:
            case LinkCode.StateCode.LINK_STATE_FILE_READ_ONLY:
            case LinkCode.StateCode.LINK_STATE_FILE_NO_EXIF:
            case LinkCode.StateCode.LINK_STATE_FILE_NOT_EXIST:
                showToast(messageID);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onWifiStateChanged(boolean connected) {
        super.onWifiStateChanged(connected);
        if (!connected) {
            showToast(R.string.wifi_disconnected);
            doPageFinish();
        }
    }

    @Override
    public void onVideoRecStateChanged(boolean isRecording, boolean doAnim) {
        // doAnim only decides whether the start or stop sound plays and whether the thumbnail is
        // refreshed; the button, the drawer lock and the mode-list lock follow isRecording either
        // way. While recording, the end drawer is locked closed.
        if (isRecording) {
            if (doAnim) {
                playSound(mRecStartSoundID);
            }
            mRootContainerDl.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END);
            mRecyclerLayoutManager.setScrollable(false);
            mRecordHotKeyIv.setImageResource(R.mipmap.ic_preview_record_stop);
            mRecordingTimeTv.setVisibility(View.VISIBLE);

        } else {
            if (doAnim) {
                playSound(mRecStopSoundID);
                // refresh thumb
                snapshot();
            }
            mRootContainerDl.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.END);
            mRecyclerLayoutManager.setScrollable(true);
            mRecordHotKeyIv.setImageResource(R.mipmap.ic_preview_record_start);
            // Stopping cancels the clock and resets its text to "00:00" before hiding it, so the
            // next recording does not briefly show the old time.
            if (mRecTimer != null) {
                mRecTimer.cancel();
                mRecTimer = null;
            }
            mRecordingTimeTv.setText(stringForTime(0));
            mRecordingTimeTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void showToast(int tipId) {
        ToastUtils.show(getString(tipId));
    }

    @Override
    public void onDeviceDisconnected() {
        doPageFinish();
    }

    /**
     * set visibility
     *
     */
    private void setViewVisible(int resId, boolean show) {
        // INVISIBLE rather than GONE, so neighbouring views keep their positions.
        if (show) {
            findViewById(resId).setVisibility(View.VISIBLE);
        } else {
            findViewById(resId).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBatteryStateChanged(int batteryState) {
        // Exhausted and empty share one icon; an unknown state leaves the current icon unchanged.
        switch (batteryState) {
            case LinkCode.BatteryState.LINK_BATTERY_FULL:
                mBatteryStateIv.setImageResource(R.mipmap.ic_preview_battery_full);
                break;
            case LinkCode.BatteryState.LINK_BATTERY_MED:
                mBatteryStateIv.setImageResource(R.mipmap.ic_preview_battery_med);
                break;
            case LinkCode.BatteryState.LINK_BATTERY_LOW:
                mBatteryStateIv.setImageResource(R.mipmap.ic_preview_battery_low);
                break;
            case LinkCode.BatteryState.LINK_BATTERY_EXHAUSTED:
            case LinkCode.BatteryState.LINK_BATTERY_EMPTY:
                mBatteryStateIv.setImageResource(R.mipmap.ic_preview_battery_empty);
                break;
            case LinkCode.BatteryState.LINK_BATTERY_CHARGE:
                mBatteryStateIv.setImageResource(R.mipmap.ic_preview_battery_charge);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRecTimeChanged(int time) {
        // A cancelled java.util.Timer cannot take new tasks, so every time update builds a fresh
        // Timer.
        if(mRecTimer!=null){
            mRecTimer.cancel();
            mRecTimer=null;
        }
        mRecTimer = new Timer();
        setupRecTimer(time);
    }

    /**
     * Calculate the displayed recording time
     *
     */
    private void setupRecTimer(long totalTime){
        // In recording mode, a negative loop interval only shows an error and starts no clock.
        if(WorkModeUtil.RECORDING_MODE.equals(mPresenter.getCurrentWorkMode())&&mPresenter.getLoopRecInterval()<0){
            showToast(R.string.preview_tip_loop_rec_error);
            return;
        }
        // Loop length in milliseconds; for example, 3 minutes gives 180000, and 0 means no
        // looping, so the task never wraps.
        long boundaryThreshold=mPresenter.getLoopRecInterval()*60*1000;
        long counterValue=0;
        long counterInterval=0;
        // In recording mode, the device time in seconds becomes milliseconds within the current
        // loop. With a 3-minute loop and 200 s, 200 % 180 = 20, so 20000 ms; without a loop,
        // 200000 ms. The clock then moves one second per tick.
        if(WorkModeUtil.RECORDING_MODE.equals(mPresenter.getCurrentWorkMode())) {
            if(mPresenter.getLoopRecInterval()!=0) {
                totalTime = totalTime % (mPresenter.getLoopRecInterval() * 60) * 1000;
            }else{
                totalTime = totalTime  * 1000;
            }
            counterInterval=1000;
        }
        // Whenever the time-lapse value is above zero, T * fps units of device time make one
        // displayed second. For example, with a raw value of 200, no loop, T=2 and fps=30: the
        // remainder is 200 % 60 * 1000 = 20000, the step is 60000, and the shown time is (200000 /
        // 60000) * 1000 = 3000, which is "00:03".
        if(mPresenter.getTimeLapseRecValue()>0){
            if(mPresenter.getLoopRecInterval()>0) {
                totalTime = totalTime % (mPresenter.getLoopRecInterval() * 60 * mPresenter.getTimeLapseRecValue() * mPresenter.getFps());
            }
            counterValue = totalTime % (mPresenter.getTimeLapseRecValue() * mPresenter.getFps()) * 1000;
            counterInterval=mPresenter.getTimeLapseRecValue()*mPresenter.getFps()*1000;

            totalTime=((totalTime * 1000) /counterInterval)*1000;
        }
        // A step of zero means neither branch applied, so nothing is shown and no task is
        // scheduled. Otherwise the text is set at once and the task runs immediately, then every
        // 1000 ms.
        if(counterInterval>0) {
            String text = stringForTime(totalTime);
            mRecordingTimeTv.setText(text);
            RecTimerTask recTimerTask = new RecTimerTask(this, boundaryThreshold, counterInterval, counterValue, totalTime);
            mRecTimer.scheduleAtFixedRate(recTimerTask, 0, 1000);
        }
    }


    /**
     * Runs on the Timer thread and holds the activity only weakly. counterValue gains 1000 per
     * tick; each time it reaches interval, it restarts and the shown counter gains one second.
     * When a non-zero threshold is reached, the counter wraps to zero and a thumbnail is taken.
     * For example, with interval 1000 and threshold 180000, the clock runs from 00:00 to 02:59 and
     * then wraps.
     */
    private static class RecTimerTask extends TimerTask {
        private long interval;
        private long threshold;
        private long counterValue;
        private long counter;
        private WeakReference<PreviewActivity> mRef;

        /**
         * Argument order is threshold, interval, partial count, start value, matching the call in
         * setupRecTimer.
         */
        RecTimerTask(PreviewActivity context, long threshold, long interval, long counterValue,long counter) {
            mRef=new WeakReference<>(context);
            this.threshold = threshold;
            this.interval = interval;
            this.counterValue = counterValue;
            this.counter = counter;
        }

        @Override
        public void run() {
            counterValue = counterValue + 1000;
            if (counterValue >= interval) {
                //Reset previous value after having reached the interval
                counterValue = 0;
                counter = counter + 1000;
                if(counter>=threshold && threshold != 0) {
                    counter = 0;
                    // the thumbnail view must be updated on the UI thread
                    PreviewActivity activity = mRef.get();
                    activity.runOnUiThread(activity::snapshot);
                }
            }
            // Widgets may only be touched on the UI thread, so each tick posts the formatted text
            // there; nothing is posted once the activity is gone.
            if(mRef.get()!=null) {
                String string = stringForTime(counter);
                mRef.get().runOnUiThread(() -> mRef.get().mRecordingTimeTv.setText(string));
            }
        }
    }

    @Override
    public void onLiveStreamNeedReload(String playUrl) {
        // An empty URL is ignored, and the player keeps whatever it was playing.
        if (!TextUtils.isEmpty(playUrl)) {
            mPlayUrl = playUrl;
            recreatePlayer();
        }
    }

    private void recreatePlayer() {
        if (!TextUtils.isEmpty(mPlayUrl)){
            // The listeners are set again before each new path, so retries and reloads share the
            // same retry counter.
            mPlayerView.setOnPreparedListener(onPreparedListener);
            mPlayerView.setOnErrorListener(onErrorListener);
            mPlayerView.setVideoPath(mPlayUrl);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkScreenOrientation();
    }

    /**
     * Fits the player container to the video's aspect ratio. In portrait, the width fills the
     * parent and the height is screen width × height/width; for example, a 1080 px screen with
     * 1920×1080 video gives 607. In landscape, the height fills the parent, the width is screen
     * height × width/height, and the view is centred. A non-positive result falls back to 220 dp
     * or to full width.
     */
    private void resizePlayerView(boolean isPortrait){
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) mPlayerContainerRl.getLayoutParams();
        if(isPortrait) {
            params.width=ViewGroup.LayoutParams.MATCH_PARENT;
            if(mPlayerView!=null) {
                int height = (int) (getResources().getDisplayMetrics().widthPixels * ((1.0f * mPlayerView.getVideoHeight()) / mPlayerView.getVideoWidth()));
                if(height>0) {
                    params.height = height;
                }else{
                    params.height = mHeightOnPortrait;
                }
            }else{
                params.height = mHeightOnPortrait;
            }
        }else{
            params.height=ViewGroup.LayoutParams.MATCH_PARENT;
            if(mPlayerView!=null) {
                int width = (int) (getResources().getDisplayMetrics().heightPixels * ((float)mPlayerView.getVideoWidth() / mPlayerView.getVideoHeight()));
                if(width>0) {
                    params.width = width;
                }else{
                    params.width=RelativeLayout.LayoutParams.MATCH_PARENT;
                }
            }else{
                params.width=RelativeLayout.LayoutParams.MATCH_PARENT;
            }
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        mPlayerContainerRl.setLayoutParams(params);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // The clock and the stream both stop whenever the page is no longer visible; the timer is
        // dropped, so a later onRecTimeChanged builds a new one.
        if(mRecTimer!=null){
            mRecTimer.cancel();
            mRecTimer=null;
        }
        mPlayerView.release();
    }

    /**
     * release the player, the sound pool and the thumbnail
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the player makes snapshot return early from here on. The sounds are unloaded
        // before the pool is released, and the thumbnail buffer is recycled.
        mPlayerView = null;
        mOrientationEventListener.disable();
        mOrientationEventListener = null;
        mSoundPool.unload(mCaptureSoundID);
        mSoundPool.unload(mRecStartSoundID);
        mSoundPool.unload(mRecStopSoundID);
        mSoundPool.release();
        mSoundPool = null;
        if (mThumbBitmap != null) {
            mThumbBitmap.recycle();
            mThumbBitmap = null;
        }
    }

    /**
     * Copies the current video frame into the thumbnail buffer. Nothing happens unless the stream
     * is playing and has a positive size. The buffer is reused when its size matches and it is not
     * recycled; otherwise a new ARGB_8888 bitmap of the video size is made. The media-file button
     * is updated only when the copy reports success.
     */
    private void snapshot() {
        XLiveVideoView view=mPlayerView;
        if(view==null || !mPlayerView.isPlaying()){
            return;
        }
        int width = view.getVideoWidth();
        int height = view.getVideoHeight();
        if (width <= 0 || height <=0) {
            return;
        }
        if (mThumbBitmap!=null) {
            if (mThumbBitmap.isRecycled()) {
                mThumbBitmap = null;
            }else if (mThumbBitmap.getWidth() != width || mThumbBitmap.getHeight() != height) {
                mThumbBitmap.recycle();
                mThumbBitmap = null;
            }
        }

        if (mThumbBitmap==null) {
            mThumbBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        if (view.snapshot(mThumbBitmap)) {
            mMediaFileIv.setImageBitmap(mThumbBitmap);
        }
    }

    private void doPageFinish() {
        if(finished){
            return;
        }
        // Marked before any work, so a second caller during the transition returns at once.
        finished = true;
        // The device link is dropped on every exit path before the next page is chosen.
        RxLinkSDK.disconnect();
        List<DeviceInfo> devices = DeviceManager.loadDeviceList();
        // go to device list page only when the device list is not empty
        if (devices != null && !devices.isEmpty()) {
            DeviceListActivity.go(this,Intent.FLAG_ACTIVITY_CLEAR_TOP, false);
        } else {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
