/*
 * Plays one video described by a FileDetail from the launching intent, and offers download, share,
 * trim and delete actions according to whether the file exists on the connected device, locally,
 * or both. onCreate reads the intent first; initDisplay then chooses which icons show, and
 * initPlayer wires the player listeners and sets the source. Starting playback is gated by the
 * background flag and by whether the download dialog is showing. The header back button, the back
 * key in portrait and successful deletes all end in onResult, which returns download_event,
 * delete_event and position extras before finishing.
 */
package com.pelveren.lercenker.main.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelveren.android.androidfit.XFileUtil;
import com.pelveren.android.base.logger.Logger;
import com.pelveren.android.corebase.download.Task;
import com.pelveren.android.corebase.download.XDownload;
import com.pelveren.android.corebase.share.XShare;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.base.BaseConnectableActivity;
import com.pelveren.lercenker.common.constant.FileConstant;
import com.pelveren.lercenker.common.dialog.ConfirmDialogFragment;
import com.pelveren.lercenker.common.dialog.DownloadDialog;
import com.pelveren.lercenker.common.entity.DownloadTask;
import com.pelveren.lercenker.common.entity.FileDetail;
import com.pelveren.lercenker.common.util.FileUtil;
import com.pelveren.lercenker.common.util.LinkSDKUtil;
import com.pelveren.lercenker.common.view.AntiShakeClickListener;
import com.pelveren.lercenker.common.view.MediaController;
import com.pelveren.lercenker.common.view.VideoView;
import com.pelveren.lercenker.main.contract.Default;
import com.pelveren.lercenker.main.presenter.DefaultPresenter;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.LinkResult;
import com.umeng.analytics.MobclickAgent;

import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;

import com.hjq.toast.ToastUtils;

public class VideoPlaybackActivity extends BaseConnectableActivity<Default.View, DefaultPresenter>
    implements Default.View {

  private RelativeLayout mHeaderContainer;
  private TextView mTitleTv;
  private ImageView mCutIv;
  private VideoView mPlayer;
  private TextView mFileTimeTv;
  private ImageView mFileDownloadIv;
  private ImageView mFileShareIv;
  private ImageView mFileDeleteIv;
  private MediaController mMediaCtrl = null;

  private FileDetail mFileDetail = null; // 文件详细信息实体类
  private DownloadDialog mDownloadDialog = null; // 下载弹窗对象
  private ConfirmDialogFragment mConfirmDialogFragment = null; // 确认删除对话框
  private DisposableObserver<Boolean> mDeleteObserver = null; // 删除操作Observer对象
  /**
   * Read from the "current_position" extra (default 0) and sent back unchanged as "position" in
   * every onResult call, so the caller can find the item again.
   */
  private int mCurrentPosition; // 当前视频的位置

  private boolean mAppInBackground = false; // 软件是否在后台标识
  /**
   * Set when the download dialog closes without cancelling, then reported as download_event by
   * onResult.
   */
  private boolean downloadEvent = false; // 下载事件标识

  /**
   * Playback offset saved by recreatePlayer; the prepared listener seeks to it once and resets it,
   * so 0 means no seek is pending.
   */
  private long currentTime = 0;       // 当前视频的播放时间
  private int mBufferingCount = 0;    // 缓冲次数
  private boolean mIsPortrait = true; // 是否是竖屏状态

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_playback);
    initView();
    initData();

    // Without file info the views stay as inflated and the player never receives a source.
    if (null == mFileDetail) {
      return;
    }

    initDisplay();
    initPlayer();
  }

  /**
   * 初始化视图展示
   */
  private void initView() {
    mHeaderContainer = findViewById(R.id.video_playback_header_container);
    ImageView backIv = findViewById(R.id.video_playback_header_back);
    mTitleTv = findViewById(R.id.video_playback_header_title);
    mCutIv = findViewById(R.id.video_playback_header_cut);
    mPlayer = findViewById(R.id.video_playback_videoview);
    mFileTimeTv = findViewById(R.id.video_playback_file_time);
    mFileDownloadIv = findViewById(R.id.video_playback_file_download);
    mFileShareIv = findViewById(R.id.video_playback_file_share);
    mFileDeleteIv = findViewById(R.id.video_playback_file_delete);

    backIv.setOnClickListener(mOnViewClickListener);
    mCutIv.setOnClickListener(mOnViewClickListener);
    mFileDownloadIv.setOnClickListener(mOnViewClickListener);
    mFileShareIv.setOnClickListener(mOnViewClickListener);
    mFileDeleteIv.setOnClickListener(mOnViewClickListener);

    // 控制条初始化设置
    mMediaCtrl = new MediaController(this);
    // The title is hidden in portrait because the header already shows it; onLandscapeOrientation
    // turns it on when the header is hidden.
    mMediaCtrl.enableSimpleControl(false)
        .enableAutoRotation(true)
        .enableTitle(false)
        .enableGestureControl(true);
    mPlayer.setMediaController(mMediaCtrl);
    // Auto play is off so that the prepared listener decides whether to start, after checking the
    // background flag and the download dialog.
    mPlayer.enableAutoPlay(false);
  }

  /**
   * 初始化数据
   */
  private void initData() {
    if (getIntent() != null) {
      mCurrentPosition = getIntent().getIntExtra("current_position", 0);
      // Stays null when the extra is missing, which makes onCreate stop before display and player
      // setup.
      mFileDetail = (FileDetail) getIntent().getSerializableExtra("file_info");
    } else {
      Logger.w("video play page get null intent");
    }
  }

  /**
   * 初始化文件的展示信息
   */
  private void initDisplay() {
    mTitleTv.setText(mFileDetail.getName());

    // 根据文件的状态进行展示
    if (mFileDetail.isExistsInEFile()) { // 在E文件夹内，不能删除
      mFileDeleteIv.setVisibility(View.INVISIBLE);
    } else {
      mFileDeleteIv.setVisibility(View.VISIBLE);
    }

    // Download is offered only when the file is on the device alone, and share only when a local
    // copy exists. For device files the time text is derived from the file name, while a
    // local-only file uses its last-modified time.
    if (mFileDetail.isExistsInDevice() && mFileDetail.isExistsInLocal()) {
      // 两端都存在
      mFileDownloadIv.setVisibility(View.GONE);
      mFileShareIv.setVisibility(View.VISIBLE);
      mFileTimeTv.setText(FileUtil.formatDateTime(mFileDetail.getName()));
    } else if (mFileDetail.isExistsInDevice()) {
      // 设备端存在
      mFileDownloadIv.setVisibility(View.VISIBLE);
      mFileShareIv.setVisibility(View.GONE);
      mFileTimeTv.setText(FileUtil.formatDateTime(mFileDetail.getName()));
    } else {
      // 设备端不存在 只有本地存在
      mFileDownloadIv.setVisibility(View.GONE);
      mFileShareIv.setVisibility(View.VISIBLE);
      mFileTimeTv.setText(FileUtil.formatTime(new File(mFileDetail.getLocalPath()).lastModified()));
    }
  }

  /**
   * 初始化播放器相关
   */
  private void initPlayer() {
    // An empty URL leaves the player with no listeners and no source, but the file info set by
    // initDisplay stays on screen.
    if (TextUtils.isEmpty(mFileDetail.getUrl())) {
      return;
    }

    mPlayer.setTitle(mFileDetail.getName());
    // A playback error hides the trim and share icons.
    mPlayer.setOnErrorListener((player, what, extra) -> {
      mCutIv.setVisibility(View.GONE);
      mFileShareIv.setVisibility(View.GONE);
      return false;
    });

    mPlayer.setOnPreparedListener(player -> {
      // Video dimensions are only known once the source is prepared, so the first resize happens
      // here.
      resizePlayerView(mIsPortrait);
      if (!mAppInBackground) {
        // Playback does not start while the download dialog is up; the dialog's dismiss listener
        // starts it afterwards.
        if (mDownloadDialog == null || !mDownloadDialog.isShowing()) {
          mPlayer.start();
        }

        if (currentTime != 0) {
          mPlayer.seekTo(currentTime);
          currentTime = 0;
        }
      }

      if (mFileDetail.isExistsInLocal() && !mFileDetail.isExistsInDevice()) {
        mPlayer.getDuration();
      }
    });

    mPlayer.setOnInfoListener((player, what, extra) -> {
      // 仅在线播放设备端文件时统计缓冲次数，缓冲次数较多时提示网络较慢
      if (mFileDetail.isExistsInDevice() && !mFileDetail.isExistsInLocal()) {
        if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
          // Tracing from 0: the first four buffering starts only count up, and the fifth to
          // seventh show the slow-network toast. The eighth finds a count of 7, resets it to 0 and
          // increments it to 1, so the toasts come back on the twelfth to fourteenth starts,
          // repeating every seven events.
          if (mBufferingCount > 6) {
            mBufferingCount = 0;
          } else if (mBufferingCount > 3) {
            ToastUtils.show(getString(R.string.video_playback_tip_network_slow));
          }
          mBufferingCount++;
        }
      }

      return false;
    });

    mPlayer.setVideoPath(mFileDetail.getUrl());
  }

  /**
   * 根据屏幕方向来重置播放view的大小
   *
   * @param isPortrait 是否竖屏
   */
  private void resizePlayerView(boolean isPortrait) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT);

    if (isPortrait) {
      // Height is the screen width times the video's height/width ratio; for example, a 1080 px
      // wide screen and 1920×1080 video give 1080 × 0.5625 = 607 px. A result of 0 or less leaves
      // the current layout unchanged.
      params.height = (int) (getResources().getDisplayMetrics().widthPixels * (mPlayer.getVideoHeight() / (float) mPlayer.getVideoWidth()));
      params.width = LinearLayout.LayoutParams.MATCH_PARENT;

      if (params.height > 0) {
        params.leftMargin = 0;
        mPlayer.setLayoutParams(params);
      }
    } else {
      params.height = LinearLayout.LayoutParams.MATCH_PARENT;
      // Width is the screen height times the width/height ratio, and the left margin centres the
      // view; for example, a 2340×1080 screen with 16:9 video gives width 1920 and margin (2340 −
      // 1920) / 2 = 210.
      params.width = (int) (getResources().getDisplayMetrics().heightPixels * (mPlayer.getVideoWidth() / (float) mPlayer.getVideoHeight()));

      if (params.width > 0) {
        params.leftMargin = (getResources().getDisplayMetrics().widthPixels - params.width) / 2;
        mPlayer.setLayoutParams(params);
      }
    }
  }

  /**
   * Resumes the playback that the download click paused, unless the app is in the background. A
   * dismissal that is not a cancel is taken as a finished download, so the download icon is
   * replaced by share and download_event becomes true.
   */
  private final DownloadDialog.OnDownloadDialogDismissListener onDownloadDialogDismissListener = canceled -> {
    if (!mAppInBackground && mPlayer != null && !mPlayer.isPlaying()) {
      mPlayer.start();
    }

    if (!canceled) {
      downloadEvent = true;
      mFileDownloadIv.setVisibility(View.GONE);
      mFileShareIv.setVisibility(View.VISIBLE);
    }
  };

  @SuppressLint("NonConstantResourceId")
  private final AntiShakeClickListener mOnViewClickListener = new AntiShakeClickListener() {
    @Override
    protected void onSingleClick(View view) {
      switch (view.getId()) {
        case R.id.video_playback_header_back:
          onResult(false, mCurrentPosition);
          break;

        case R.id.video_playback_header_cut:
          VideoTrimActivity.jump(VideoPlaybackActivity.this, mFileDetail.getLocalPath());
          break;

        case R.id.video_playback_file_download: // 下载
          FileUtil.checkPermission(VideoPlaybackActivity.this);

          if (mPlayer != null) {
            mPlayer.pause();
          }

          if (null == mDownloadDialog) {
            mDownloadDialog = new DownloadDialog(VideoPlaybackActivity.this);
            mDownloadDialog.setOnDialogDismissListener(onDownloadDialogDismissListener);
          }

          // The target name is the video directory, the file's time string, an underscore, and the
          // name with every dot replaced by "_tmp_" plus the current millis and a dot. For
          // example, a.mp4 at millis 123 becomes <time>_a_tmp_123.mp4, and a name with two dots
          // gets two markers.
          Task task = XDownload.getInstance().buildTask(
              mFileDetail.getName(),
              mFileDetail.getUrl(),
              FileConstant.VIDEO_MEDIA_DIR_PATH + File.separator + FileUtil.getFileDetailTime(mFileDetail) + "_"
                  + mFileDetail.getName().replace(".", "_tmp_" + System.currentTimeMillis() + "."),
              null);

          // When no task is built, the player stays paused and no dialog appears.
          if (null == task) {
            return;
          }

          List<DownloadTask> list = new ArrayList<>();
          list.add(new DownloadTask(task, mFileDetail.getSize()));
          mDownloadDialog.setData(list);
          mDownloadDialog.show();
          break;

        case R.id.video_playback_file_share: // Share
          MobclickAgent.onEvent(VideoPlaybackActivity.this, "share");
          XShare.share(VideoPlaybackActivity.this, mFileDetail.getLocalPath(),
              "com.pelveren.hunter.fileprovider",
              mFileDetail.getName());
          break;

        case R.id.video_playback_file_delete:
          // Created on first use and reused afterwards; confirming the dialog runs deleteFile.
          if (mConfirmDialogFragment == null) {
            mConfirmDialogFragment = new ConfirmDialogFragment();
            mConfirmDialogFragment.setOnConfirmListener(() -> deleteFile());
          }

          mConfirmDialogFragment.show(getSupportFragmentManager(), "TAG");
          break;

        default:
          break;
      }
    }
  };

  /**
   * 删除文件的操作
   */
  public void deleteFile() {
    // A device file is deleted over the link after playback stops. An error result is rethrown
    // inside doOnNext so that it reaches doOnError, which shows a toast and reloads the video at
    // the saved offset. Success shows a toast and closes the page with delete_event true. The
    // subscription is bound to the presenter's lifecycle.
    if (mFileDetail.isExistsInDevice()) {
      if (mPlayer != null) {
        mPlayer.stop();
      }

      RxLinkSDK.deleteFile(mFileDetail.getRemotePath())
          .doOnNext(result -> {
            if (LinkSDKUtil.hasError(result)) {
              LinkSDKUtil.throwException(result);
            }
            ToastUtils.show(getString(R.string.delete_completed));
            onResult(true, mCurrentPosition);
          })
          .doOnError(e -> {
            ToastUtils.show(getString(R.string.delete_failed));
            recreatePlayer();
          })
          .as(mPresenter.bindLifecycle())
          .subscribe();
    } else {
      // A local-only file is removed through XFileUtil; the REQUEST_CODE_DELETE branch of
      // onActivityResult handles the outcome.
      XFileUtil.delete(this, mFileDetail.getLocalPath());
    }
  }

  /**
   * 返回结果并关闭页面
   *
   * @param isDeleted      是否删除
   * @param currentPostion 当前视频的位置
   */
  private void onResult(boolean isDeleted, int currentPostion) {
    Intent intent = new Intent();
    // The result code is always RESULT_OK, so the caller can only tell a delete from a plain close
    // by delete_event.
    intent.putExtra("download_event", downloadEvent);
    intent.putExtra("delete_event", isDeleted);
    intent.putExtra("position", currentPostion);
    setResult(RESULT_OK, intent);
    finish();
  }

  /**
   * 删除失败时候重新播放当前视频
   */
  private void recreatePlayer() {
    // The position is captured before the source is reset, and the prepared listener seeks back to
    // it.
    currentTime = mPlayer.getCurrentPosition();
    mPlayer.setVideoPath(mFileDetail.getUrl());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case XFileUtil.REQUEST_CODE_DELETE: // 删除本地媒体文件的请求
        // On success the removed path is rescanned for the media store and the page closes as
        // deleted; any other result runs the permission check again.
        if (resultCode == RESULT_OK) {
          FileUtil.scannerMediaFile(this, new File(mFileDetail.getLocalPath()));
          ToastUtils.show(getString(R.string.delete_completed));
          onResult(true, mCurrentPosition);
        } else {
          FileUtil.checkPermission(this);
        }
        break;

      default:
        break;
    }
  }

  @Override
  protected void onAppLifecycleChanged(boolean inForeground) {
    super.onAppLifecycleChanged(inForeground);
    // The prepared and dismiss listeners read this flag and skip starting playback while the app
    // is in the background.
    mAppInBackground = !inForeground;

    if (mAppInBackground && mPlayer != null) {
      mPlayer.pause();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onBackPressed() {
    // In landscape the back key only rotates to portrait; the page closes on the next press.
    if (mIsPortrait) {
      onResult(false, mCurrentPosition);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (null != mDeleteObserver && !mDeleteObserver.isDisposed()) {
      mDeleteObserver.dispose();
      mDeleteObserver = null;
    }

    // Stop, then release, then null the field, so the null checks in later callbacks skip the
    // released player.
    mPlayer.stop();
    mPlayer.release();
    mPlayer = null;

    if (mDownloadDialog != null) {
      mDownloadDialog.cancel();
      mDownloadDialog = null;
    }
  }

  @Override
  public void onLandscapeOrientation() {
    super.onLandscapeOrientation();

    // The guard ignores repeated landscape callbacks; the header is hidden and the controller
    // title takes its place.
    if (!mIsPortrait) {
      return;
    }

    mIsPortrait = false;
    mMediaCtrl.enableTitle(true);

    if (mPlayer != null) {
      mPlayer.onLandscapeOrientation();
    }

    mHeaderContainer.setVisibility(View.GONE);
    resizePlayerView(false);
  }

  @Override
  public void onPortraitOrientation() {
    super.onPortraitOrientation();

    // Mirrors the landscape handler: it ignores repeats, restores the header and hides the
    // controller title.
    if (mIsPortrait) {
      return;
    }

    mIsPortrait = true;
    mMediaCtrl.enableTitle(false);

    if (mPlayer != null) {
      mPlayer.onPortraitOrientation();
    }

    mHeaderContainer.setVisibility(View.VISIBLE);
    resizePlayerView(true);
  }

  @Override
  protected void onPause() {
    super.onPause();
    mPlayer.pause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Playback resumes unless the download dialog is still showing; the dialog's dismiss listener
    // restarts it in that case.
    checkScreenOrientation();

    if (mDownloadDialog == null || !mDownloadDialog.isShowing()) {
      mPlayer.start();
    }
  }

  /**
   * WiFi change.
   *
   * @param isConnected true mean current is connected to WiFi.
   */
  @Override
  protected void onWifiStateChanged(boolean isConnected) {
    super.onWifiStateChanged(isConnected);

    // Only device files depend on the Wi-Fi link. Local files keep playing after a disconnect, and
    // a page opened without file info stays.
    if (isConnected || mFileDetail == null || !mFileDetail.isExistsInDevice()) {
      return;
    }

    // Closes with finish alone, so the caller gets no result extras from this path.
    finish();
  }

  @NonNull
  @Override
  protected DefaultPresenter createPresenter() {
    // deleteFile uses the presenter for lifecycle binding.
    return new DefaultPresenter(this);
  }
}
