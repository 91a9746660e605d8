package com.pelveren.lercenker.main.view;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.hjq.toast.ToastUtils;
import com.pelveren.android.androidfit.XFileUtil;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.base.BaseMVPActivity;
import com.pelveren.lercenker.common.dialog.ConfirmDialogFragment;
import com.pelveren.lercenker.common.entity.FileDetail;
import com.pelveren.lercenker.common.util.FileUtil;
import com.pelveren.lercenker.common.view.AntiShakeClickListener;
import com.pelveren.lercenker.main.contract.PhotoBrowse;
import com.pelveren.lercenker.main.presenter.PhotoBrowsePresenter;

import java.io.File;
import java.util.List;

/**
 * The photo browser: one photo of a file page at a time, with previous and next, share and delete.
 * It is opened through PhotoBrowseResultContract and answers with the same extras as the video
 * player: "delete_event", "download_event" and "position".
 */
public class PhotoBrowseActivity extends BaseMVPActivity<PhotoBrowse.View, PhotoBrowsePresenter>
        implements PhotoBrowse.View {

    private TextView mTitleTv;
    private TextView mFileTimeTv;
    private ImageView mPhotoIv;
    private ImageView mShareIv;
    private ImageView mDeleteIv;
    private ConfirmDialogFragment mConfirmDialogFragment;

    private List<FileDetail> mFileList;
    /** The position of the photo shown, in the file page's list. */
    private int mPosition;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_browse);
        mTitleTv = findViewById(R.id.photo_browse_header_title);
        mFileTimeTv = findViewById(R.id.photo_browse_file_time);
        mPhotoIv = findViewById(R.id.photo_browse_image);
        mShareIv = findViewById(R.id.photo_browse_share);
        mDeleteIv = findViewById(R.id.photo_browse_delete);
        findViewById(R.id.photo_browse_header_back).setOnClickListener(mOnViewClickListener);
        findViewById(R.id.photo_browse_previous).setOnClickListener(mOnViewClickListener);
        findViewById(R.id.photo_browse_next).setOnClickListener(mOnViewClickListener);
        mShareIv.setOnClickListener(mOnViewClickListener);
        mDeleteIv.setOnClickListener(mOnViewClickListener);

        mPosition = getIntent().getIntExtra("current_position", 0);
        mFileList = (List<FileDetail>) getIntent().getSerializableExtra("file_list");
        mPresenter.setupData(mPosition, mFileList);
    }

    private final AntiShakeClickListener mOnViewClickListener = new AntiShakeClickListener() {
        @Override
        protected void onSingleClick(View view) {
            int id = view.getId();
            if (id == R.id.photo_browse_header_back) {
                onResult(false);
            } else if (id == R.id.photo_browse_previous) {
                mPresenter.showPrevious();
            } else if (id == R.id.photo_browse_next) {
                mPresenter.showNext();
            } else if (id == R.id.photo_browse_share) {
                mPresenter.share(PhotoBrowseActivity.this, "photo");
            } else if (id == R.id.photo_browse_delete) {
                if (mConfirmDialogFragment == null) {
                    mConfirmDialogFragment = new ConfirmDialogFragment();
                    mConfirmDialogFragment.setOnConfirmListener(() -> mPresenter.deleteFile(PhotoBrowseActivity.this));
                }
                mConfirmDialogFragment.show(getSupportFragmentManager(), "TAG");
            }
        }
    };

    @Override
    public void showData(FileDetail fileDetail) {
        for (int i = 0; i < mFileList.size(); i++) {
            if (mFileList.get(i) == fileDetail) {
                mPosition = i;
                break;
            }
        }
        mTitleTv.setText(fileDetail.getName());
        mDeleteIv.setVisibility(fileDetail.isExistsInEFile() ? View.INVISIBLE : View.VISIBLE);
        // Only a local copy can be shared; a camera photo is shown from its URL.
        mShareIv.setVisibility(fileDetail.isExistsInLocal() ? View.VISIBLE : View.GONE);
        if (fileDetail.isExistsInDevice()) {
            mFileTimeTv.setText(FileUtil.formatDateTime(fileDetail.getName()));
        } else {
            mFileTimeTv.setText(FileUtil.formatTime(new File(fileDetail.getLocalPath()).lastModified()));
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mPhotoIv.getLayoutParams();
        String source;
        if (fileDetail.isExistsInLocal()) {
            // A local photo is shown at the presenter's scale: 80% of the screen height.
            source = fileDetail.getLocalPath();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(source, bounds);
            float scale = mPresenter.getPhotoScale(this, source);
            params.width = bounds.outWidth > 0 ? (int) (bounds.outWidth * scale) : FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = bounds.outHeight > 0 ? (int) (bounds.outHeight * scale) : FrameLayout.LayoutParams.MATCH_PARENT;
        } else {
            source = fileDetail.getUrl();
            params.width = FrameLayout.LayoutParams.MATCH_PARENT;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        mPhotoIv.setLayoutParams(params);
        Glide.with(this).load(source).into(mPhotoIv);
    }

    @Override
    public void onDeleteResult(int position, boolean success) {
        if (success) {
            ToastUtils.show(R.string.delete_completed);
            mPosition = position;
            onResult(true);
        } else {
            ToastUtils.show(R.string.delete_failed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The answer to XFileUtil's request to delete a local photo.
        if (requestCode == XFileUtil.REQUEST_CODE_DELETE) {
            if (resultCode == RESULT_OK) {
                FileUtil.scannerMediaFile(this, new File(mPresenter.getCurrentFileInfo().getLocalPath()));
                ToastUtils.show(R.string.delete_completed);
                onResult(true);
            } else {
                FileUtil.checkPermission(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        onResult(false);
    }

    /**
     * Returns the result to the file page and closes.
     */
    private void onResult(boolean isDeleted) {
        Intent intent = new Intent();
        intent.putExtra("download_event", false);
        intent.putExtra("delete_event", isDeleted);
        intent.putExtra("position", mPosition);
        setResult(RESULT_OK, intent);
        finish();
    }

    @NonNull
    @Override
    protected PhotoBrowsePresenter createPresenter() {
        return new PhotoBrowsePresenter(this);
    }
}
