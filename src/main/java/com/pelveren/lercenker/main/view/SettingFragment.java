package com.pelveren.lercenker.main.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.base.BaseMVPFragment;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.view.MenuItemView;
import com.pelveren.lercenker.main.contract.Setting;
import com.pelveren.lercenker.main.presenter.SettingPresenter;

/**
 * The settings tab: the cache size (a tap clears it) and the entries to the language, FAQ,
 * privacy-policy and user-agreement pages, which HomeActivity opens.
 */
public class SettingFragment extends BaseMVPFragment<Setting.View, SettingPresenter>
        implements Setting.View, View.OnClickListener {

    private MenuItemView mCacheItemView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_setting, container, false);
        mCacheItemView = contentView.findViewById(R.id.setting_item_cache);
        mCacheItemView.setOnClickListener(this);
        contentView.findViewById(R.id.setting_item_language).setOnClickListener(this);
        contentView.findViewById(R.id.setting_item_faq).setOnClickListener(this);
        contentView.findViewById(R.id.setting_item_policy).setOnClickListener(this);
        contentView.findViewById(R.id.setting_item_user).setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.setCacheSize(requireContext());
    }

    /**
     * HomeActivity hides and shows its pages instead of replacing them, so the size is also read
     * again each time the tab comes back.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            mPresenter.setCacheSize(requireContext());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.setting_item_cache) {
            LoadingDialog.getInstance().show();
            mPresenter.clearAllCache(requireActivity());
        } else if (id == R.id.setting_item_language) {
            changeFragment("MuitLanguageFragment");
        } else if (id == R.id.setting_item_faq) {
            changeFragment("FaqFragment");
        } else if (id == R.id.setting_item_policy) {
            changeFragment("PolicyFragment");
        } else if (id == R.id.setting_item_user) {
            changeFragment("UserFragment");
        }
    }

    private void changeFragment(String fragmentName) {
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).changeFragment(fragmentName);
        }
    }

    @Override
    public void updateCacheSize(String cacheSize) {
        LoadingDialog.getInstance().cancel();
        mCacheItemView.setContent(cacheSize);
    }

    @NonNull
    @Override
    protected SettingPresenter createPresenter() {
        return new SettingPresenter(this);
    }
}
