package com.pelveren.lercenker.main.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pelveren.lercenker.R;

/**
 * The privacy policy, opened from the consent dialog and from the settings page.
 */
public class PolicyFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_policy, container, false);
        ((TextView) contentView.findViewById(R.id.policy_title)).setText(R.string.setting_menu_item_title_policy);
        ((TextView) contentView.findViewById(R.id.policy_content)).setText(R.string.policy_privacy_text);
        contentView.findViewById(R.id.policy_back).setOnClickListener(v -> requireActivity().onBackPressed());
        return contentView;
    }
}
