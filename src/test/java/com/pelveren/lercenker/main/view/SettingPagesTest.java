/*
 * Opens Home on its settings tab and follows what its items lead to: the cache size and its
 * clearing, a language change that recreates Home, a locale-driven default language, and the FAQ
 * page. Every test starts with consent and storage access already given and closes its screens
 * afterwards through the ShellScreens helpers. Results are read off the views shown on screen, so
 * the language checks see the texts a person would see.
 */
package com.pelveren.lercenker.main.view;

import static com.pelveren.lercenker.main.view.ShellScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.util.MultiLanguageUtil;
import com.pelveren.lercenker.common.view.MenuItemView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** The settings tab and the pages it opens: cache, language, FAQ. */
@RunWith(RobolectricTestRunner.class)
public class SettingPagesTest {

    @Before
    public void setUp() {
        // Puts each test on a phone where consent and storage access were given at an earlier
        // start.
        consentAndStorageGiven();
    }

    @After
    public void tearDown() {
        closeScreens();
    }

    @Test
    public void cacheSizeIsShownAndCleared() throws Exception {
        ActivityController<HomeActivity> controller = openHome();
        HomeActivity home = controller.get();
        // 3 × 1024 = 3072 bytes in a subfolder of the cache dir, which the cache item shows as
        // "3.0K".
        File cached = new File(home.getCacheDir(), "thumbs/a.jpg");
        assertTrue(cached.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3 * 1024]);
        }

        tap(home, R.id.home_tab_setting);
        MenuItemView cache = home.findViewById(R.id.setting_item_cache);
        waitFor(() -> "3.0K".contentEquals(cache.getContent()));
        // Tapping the item clears the cache. The shown size drops to "0B" and the file is gone
        // from disk.
        tap(home, R.id.setting_item_cache);
        waitFor(() -> "0B".contentEquals(cache.getContent()));

        assertFalse(cached.exists());
    }

    @Test
    public void russianChosenRecreatesHomeInRussian() {
        ActivityController<HomeActivity> controller = openHome();
        HomeActivity home = controller.get();
        tap(home, R.id.home_tab_setting);
        tap(home, R.id.setting_item_language);
        tap(home, R.id.miv_menu_item_russian);
        tap(home, R.id.iv_muit_language_back);

        // After the language change the controller hands back a new Home instance, so the old
        // reference must not be reused.
        HomeActivity recreated = controller.get();
        assertNotSame(home, recreated);
        // Picking Russian stores setting 4.
        assertEquals(4, MultiLanguageUtil.getInstance().getLanguageSetting());
        // Back where the person was, on the settings tab, now in Russian.
        assertTrue(shows(recreated, "Язык"));
        assertTrue(shows(recreated, "Файлы"));
    }

    @Test
    @Config(qualifiers = "zh-rSG")
    public void aSingaporeChinesePhoneIsFollowedInSimplifiedChinese() {
        HomeActivity home = openHome().get();

        assertEquals(2, MultiLanguageUtil.getInstance().getLanguageSetting());
        assertTrue(shows(home, "设置"));
    }

    @Test
    public void faqOpensInTheChosenLanguage() {
        // Setting 3 is saved before Home opens. The FAQ then loads the _Hant asset page, and its
        // title shows in Traditional Chinese.
        MultiLanguageUtil.getInstance().saveLanguageSetting(3);
        HomeActivity home = openHome().get();

        tap(home, R.id.home_tab_setting);
        tap(home, R.id.setting_item_faq);

        WebView page = home.findViewById(R.id.base_web_view);
        assertTrue(page.isShown());
        assertEquals("file:///android_asset/LercenkerFAQ_Hant.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(shows(home, "常見問題"));
    }
}
