/*
 * Checks two behaviours of BaseMVPActivity through TestMVPActivity. First, an observable bound to
 * the presenter's lifecycle is disposed when the activity pauses. Second, onConfigurationChanged
 * applies the language saved with MultiLanguageUtil. setUp initialises SPUtil before each test,
 * ahead of the language calls.
 */
package com.pelveren.lercenker.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import androidx.test.core.app.ApplicationProvider;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.util.MultiLanguageUtil;
import com.pelveren.lercenker.common.util.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Observable;

@RunWith(RobolectricTestRunner.class)
public class BaseMVPActivityTest {

    @Before
    public void setUp() {
        SPUtil.getInstance().init(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void presenterWorkEndsWhenTheActivityLeavesTheFront() {
        // setup drives the activity through create, start and resume.
        ActivityController<TestMVPActivity> controller = Robolectric.buildActivity(TestMVPActivity.class).setup();
        AtomicBoolean ended = new AtomicBoolean();
        // never() emits nothing and never ends, so only disposal can set the flag.
        Observable.never().doOnDispose(() -> ended.set(true))
                .as(controller.get().presenter().bindLifecycle()).subscribe();
        assertFalse(ended.get());

        // Pausing is enough; stop and destroy are not needed.
        controller.pause();
        assertTrue(ended.get());
    }

    @Test
    public void storedLanguageAppliesOnConfigurationChange() {
        TestMVPActivity activity = Robolectric.buildActivity(TestMVPActivity.class).setup().get();
        MultiLanguageUtil.getInstance().saveLanguageSetting(MultiLanguageUtil.Language.ENGLISH);
        MultiLanguageUtil.getInstance().setAppLanguage(activity);
        // English is applied first so the later switch is observable.
        assertEquals("Cancel", activity.getString(R.string.cancel));
        // Only saved, not applied; strings stay English until the configuration change.
        MultiLanguageUtil.getInstance().saveLanguageSetting(MultiLanguageUtil.Language.RUSSIAN);

        // A copy of the current configuration, so only the stored language differs.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));

        assertEquals("Отмена", activity.getString(R.string.cancel));
    }
}
