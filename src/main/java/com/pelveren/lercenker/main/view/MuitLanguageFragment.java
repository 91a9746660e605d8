/*
 * Language picker with four choices: English, Russian, Simplified Chinese and Traditional Chinese.
 * Each start reloads the saved setting and puts the confirm icon on its row. Clicks change only
 * the pending choice and the icon. When back is handled and the pending choice differs from the
 * saved one, the new choice is saved and a HomeActivity host is asked to recreate.
 */
package com.pelveren.lercenker.main.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.util.MultiLanguageUtil;
import com.pelveren.lercenker.common.view.MenuItemView;
import com.umeng.analytics.MobclickAgent;

/**
 * 语言选择器
 *
 */
public class MuitLanguageFragment extends Fragment implements View.OnClickListener {

    private LinearLayout mRootLinearLayout;
    private MenuItemView mItemViewEn;
    private MenuItemView mItemViewRussian;
    private MenuItemView mItemViewHans;
    private MenuItemView mItemViewHanz;
    /**
     * selectedLanguage is the pending choice; savedLanguage is the saved setting it is compared
     * against on back.
     */
    private int selectedLanguage = 0;
    private int savedLanguage = 0;

    @Override
    public void onStart() {
        super.onStart();
        initData();
    }

    /**
     * Runs on every start, so an unsaved pick from an earlier visit is thrown away. Any saved
     * value other than the three checked here marks the Simplified Chinese row.
     */
    private void initData() {
        savedLanguage = MultiLanguageUtil.getInstance().getLanguageSetting();
        selectedLanguage = savedLanguage;
        if (savedLanguage == MultiLanguageUtil.Language.TRADITIONAL_CHINESE) {//繁体中文
            setDrawable(mItemViewHanz);
        } else if (savedLanguage == MultiLanguageUtil.Language.ENGLISH) {//英文
            setDrawable(mItemViewEn);
        } else if (savedLanguage == MultiLanguageUtil.Language.RUSSIAN) {//俄语
            setDrawable(mItemViewRussian);
        } else {//简体中文
            setDrawable(mItemViewHans);
        }
    }

    /**
     * Matches rows by view id among the root's MenuItemView children. The matching row gets the
     * confirm icon and every other such row has its icon cleared.
     */
    private void setDrawable(MenuItemView itemView) {
        int childCount = mRootLinearLayout.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View childView = mRootLinearLayout.getChildAt(index);
            if (childView instanceof MenuItemView) {
                if (childView.getId() == itemView.getId()) {
                    ((MenuItemView) childView).setContentDrawableRight(R.mipmap.ic_confirm);
                } else {
                    ((MenuItemView) childView).setContentDrawableRight(null);
                }
            }
        }
    }

    /**
     * Returns true only when a changed language was saved; returns false when nothing changed, so
     * the caller can go back as usual.
     */
    public boolean onBackPressed() {
        if (savedLanguage != selectedLanguage) {
            MobclickAgent.onEvent(getActivity(), "appLanguage");
            MultiLanguageUtil.getInstance().saveLanguageSetting(selectedLanguage);
            // The recreate request is sent only when the host is a HomeActivity; with any other
            // host the setting is still saved.
            if (getActivity() != null && getActivity() instanceof HomeActivity) {
                ((HomeActivity) getActivity()).changeFragment("recreate");
            }
            return true;
        }
        return false;
    }

    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // A language row updates only the pending choice and its icon; nothing is saved until
        // onBackPressed.
        switch (v.getId()) {
            case R.id.iv_muit_language_back:
                requireActivity().onBackPressed();
                break;
            case R.id.miv_menu_item_english:
                selectedLanguage = MultiLanguageUtil.Language.ENGLISH;
                setDrawable(mItemViewEn);
                break;
            case R.id.miv_menu_item_hans:
                selectedLanguage = MultiLanguageUtil.Language.SIMPLIFIED_CHINESE;
                setDrawable(mItemViewHans);
                break;
            case R.id.miv_menu_item_hanz:
                selectedLanguage = MultiLanguageUtil.Language.TRADITIONAL_CHINESE;
                setDrawable(mItemViewHanz);
                break;
            case R.id.miv_menu_item_russian:
                selectedLanguage = MultiLanguageUtil.Language.RUSSIAN;
                setDrawable(mItemViewRussian);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = inflater.inflate(R.layout.fragment_muit_language, container, false);
        mRootLinearLayout = contentView.findViewById(R.id.ll_root_mult_language);
        mItemViewEn = contentView.findViewById(R.id.miv_menu_item_english);
        mItemViewHans = contentView.findViewById(R.id.miv_menu_item_hans);
        mItemViewHanz = contentView.findViewById(R.id.miv_menu_item_hanz);
        mItemViewRussian = contentView.findViewById(R.id.miv_menu_item_russian);
        ImageView backImageView = contentView.findViewById(R.id.iv_muit_language_back);
        // All four rows and the back icon share this fragment's onClick, which tells them apart by
        // view id.
        backImageView.setOnClickListener(this);
        mItemViewEn.setOnClickListener(this);
        mItemViewHans.setOnClickListener(this);
        mItemViewHanz.setOnClickListener(this);
        mItemViewRussian.setOnClickListener(this);
        return contentView;
    }
}
