/*
 * Loads a bundled FAQ HTML page from the app's assets into the base class WebView, picking the
 * file by the current language setting, and shows a fixed FAQ title.
 */
package com.pelveren.lercenker.main.view;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.base.BaseWebFragment;
import com.pelveren.lercenker.common.util.MultiLanguageUtil;

public class FaqFragment extends BaseWebFragment {

    @Override
    public void loadUrl() {
        int languageSetting = MultiLanguageUtil.getInstance().getLanguageSetting();
        String url;
        // 3: 繁体中文, 1: 英文, 4: 俄文, 其它: 简体中文
        if (languageSetting == MultiLanguageUtil.Language.TRADITIONAL_CHINESE) {
            url = "file:///android_asset/LercenkerFAQ_Hant.html";
        } else if (languageSetting == MultiLanguageUtil.Language.ENGLISH) {
            url = "file:///android_asset/LercenkerFAQ_En.html";
        } else if (languageSetting == MultiLanguageUtil.Language.RUSSIAN) {
            url = "file:///android_asset/LercenkerFAQ_Ru.html";
        } else {
            // Any language value not matched above, including unknown ones, also lands on this
            // page.
            url = "file:///android_asset/LercenkerFAQ_Hans.html";
        }
        mWebView.loadUrl(url);
    }

    @Override
    public void setTitle(String title) {
        // The title argument is ignored, and the FAQ string resource is always shown.
        mTitleTV.setText(getString(R.string.setting_menu_item_title_faq));
    }
}
