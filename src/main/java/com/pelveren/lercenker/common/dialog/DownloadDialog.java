/*
 * Bottom-anchored, non-cancelable dialog that runs a list of download tasks through a
 * DownloadListAdapter and closes itself when they finish. show() labels the buttons by task count
 * and starts every task. The pause button pauses all tasks, and the cancel button marks records
 * for clearing and then dismisses. Every dismissal, whether from the cancel button or from
 * completion, goes through the internal dismiss listener, which calls cancelAll with the current
 * clear flag. On completion the dialog closes, shows a toast if nothing was interrupted, and
 * passes the interrupted flag to the external dismiss listener.
 */
package com.pelveren.lercenker.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.adapter.DownloadListAdapter;
import com.pelveren.lercenker.common.entity.DownloadTask;
import com.pelveren.lercenker.common.view.AntiShakeClickListener;
import com.pelveren.lercenker.common.view.WrapLayoutManager;

import java.util.List;

import com.hjq.toast.ToastUtils;

public class DownloadDialog extends Dialog implements DownloadListAdapter.OnCompleteListener {

    private RecyclerView mListView;

    private AppCompatTextView mBtnPause;
    private AppCompatTextView mBtnCancel;

    /**
     * Created in the constructor, so setData can be called before the dialog is first shown.
     */
    private DownloadListAdapter mAdapater;

    /**
     * Tells cancelAll whether to clear download records as well. It is reset to false on each show
     * and set to true only by the cancel button, so a dismissal on completion keeps the records.
     */
    private volatile boolean mClearRecord = false;

    public DownloadDialog(Context context) {
        super(context, R.style.ThemePopWindow);
        setCancelable(false);
        mAdapater = new DownloadListAdapter(getContext());
        mAdapater.setOnCompleteListener(this);
    }

    public void cancelAll() {
        if (mAdapater != null) {
            mAdapater.cancelAll(mClearRecord);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onComplete(boolean isInterrupted) {
        // dismiss() fires the internal dismiss listener, so cancelAll runs here with the clear
        // flag still false unless the cancel button set it.
        if(isShowing()) {
            dismiss();
        }

        // The success toast appears only when the tasks finished without interruption.
        if (!isInterrupted) {
            ToastUtils.show(getContext().getString(R.string.download_completed));
        }

        // The external listener is called from this completion path, after the dialog has closed.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(isInterrupted);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent and then set as the content; the window sizing below makes the
        // dialog span the full width at the bottom.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_download, null, false);
        mListView = view.findViewById(R.id.recycler_file_download_list);
        mBtnPause = view.findViewById(R.id.btn_file_download_pause);
        mBtnCancel = view.findViewById(R.id.btn_file_download_cancel);
        mBtnPause.setOnClickListener(clickListener);
        mBtnCancel.setOnClickListener(clickListener);

        setContentView(view);

        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        SimpleItemAnimator animator = (SimpleItemAnimator) mListView.getItemAnimator();
        animator.setSupportsChangeAnimations(false);
        mListView.setLayoutManager(new WrapLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mListView.setAdapter(mAdapater);

        // Set here rather than in the constructor, so a dismiss listener set on the dialog before
        // its first show is replaced; both listeners route to cancelAll.
        setOnCancelListener(onCancelListener);
        setOnDismissListener(onDismissListener);
    }

    public void setData(List<DownloadTask> list) {
        mAdapater.setData(list);
        mAdapater.notifyDataSetChanged();
    }

    /**
     * External listener, separate from the Dialog's own OnDismissListener, and notified only from
     * onComplete.
     */
    private OnDownloadDialogDismissListener mOnDismissListener = null;

    public void setOnDialogDismissListener(OnDownloadDialogDismissListener dismissListener) {
        mOnDismissListener = dismissListener;
    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, so the button views exist only after this
        // call.
        super.show();

        // One task gets the single-task labels; zero tasks or several get the all-task labels.
        if (mAdapater.getItemCount() == 1) {
            mBtnPause.setText(getContext().getString(R.string.download_single_pause));
            mBtnCancel.setText(getContext().getString(R.string.cancel));
        } else {
            mBtnPause.setText(getContext().getString(R.string.download_all_pause));
            mBtnCancel.setText(getContext().getString(R.string.download_all_cancel));
        }

        // Each showing starts with records kept, and only the cancel button changes that.
        mClearRecord = false;
        mAdapater.startAll();
    }

    /*******************************************************************************************************************
     *                                                    Listener
     ******************************************************************************************************************/

    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            cancelAll();
        }
    };

    private DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            cancelAll();
        }
    };

    private AntiShakeClickListener clickListener = new AntiShakeClickListener() {
        @Override
        protected void onSingleClick(View v) {
            switch (v.getId()) {
                case R.id.btn_file_download_cancel :
                    // Set before dismiss so that the dismiss listener's cancelAll clears the
                    // records.
                    mClearRecord = true;
                    dismiss();
                    break;
                case R.id.btn_file_download_pause :
                    // Pauses the tasks without closing the dialog.
                    mAdapater.pauseAll();
                    break;
                default :
                    break;
            }
        }
    };

    /**
     * isInterrupted is the adapter's completion flag, passed through unchanged.
     */
    public interface OnDownloadDialogDismissListener {
        void onDismiss(boolean isInterrupted);
    }
}
