/*
 * Resolves and applies the app's display language. The choice is read from SPUtil under
 * save_language. When it is FOLLOW_SYSTEM, getLanguageSetting maps the system's preferred locale
 * to simplified Chinese, traditional Chinese, Russian or English and saves that result, so later
 * calls return the saved language and stop following the system. getLanguageLocale turns the
 * setting into a Locale, and setAppLanguage writes it into a context's resource configuration.
 */
package com.pelveren.lercenker.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

/**
 * 多语言切换工具类
 */
public class MultiLanguageUtil {

    /**
     * volatile is what lets the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile MultiLanguageUtil instance;

    public static MultiLanguageUtil getInstance() {
        if (instance == null) {
            synchronized (MultiLanguageUtil.class) {
                if (instance == null) {
                    instance = new MultiLanguageUtil();
                }
            }
        }
        return instance;
    }


    public interface Language {
        int FOLLOW_SYSTEM = 0;
        int ENGLISH = 1;
        int SIMPLIFIED_CHINESE = 2;
        int TRADITIONAL_CHINESE = 3;
        int RUSSIAN = 4;
    }

    /**
     * Matches "ru" anywhere in the language-country string, as in ru-RU.
     */
    private boolean isRussian() {
        String locale = getSysPreferredLocale();
        if (locale == null) {
            return false;
        }

        if (locale.contains("ru")) {
            return true;
        }

        return false;
    }

    private boolean isTraditionalChinese() {
        String locale = getSysPreferredLocale();
        if (locale == null) {
            return false;
        }

        return locale.contains("Hant") || locale.contains("zh-HK")
                || locale.contains("zh-MO")
                || locale.contains("zh-TW");
    }

    /**
     * Any unrecognised stored value falls back to simplified Chinese.
     */
    public Locale getLanguageLocale() {
        Locale targetLocale;
        switch (getLanguageSetting()) {
            case Language.ENGLISH:
                targetLocale = Locale.ENGLISH;
                break;
            case Language.SIMPLIFIED_CHINESE:
                targetLocale = Locale.SIMPLIFIED_CHINESE;
                break;
            case Language.TRADITIONAL_CHINESE:
                targetLocale = Locale.TRADITIONAL_CHINESE;
                break;
            case Language.RUSSIAN:
                targetLocale = new Locale("ru", "RU");
                break;
            default:
                targetLocale = Locale.SIMPLIFIED_CHINESE;
                break;

        }
        return targetLocale;
    }

    /**
     * Simplified Chinese is checked first, then traditional Chinese, then Russian; any other
     * system locale becomes English.
     */
    public int getLanguageSetting() {
        int languageSetting = SPUtil.getInstance().getInt("save_language", Language.FOLLOW_SYSTEM);
        if (languageSetting == Language.FOLLOW_SYSTEM) {
            if (isSimplifiedChinese()) {
                languageSetting = Language.SIMPLIFIED_CHINESE;
            } else if (isTraditionalChinese()) {
                languageSetting = Language.TRADITIONAL_CHINESE;
            } else if (isRussian()) {
                languageSetting = Language.RUSSIAN;
            } else {
                languageSetting = Language.ENGLISH;
            }
            saveLanguageSetting(languageSetting);
        }
        return languageSetting;
    }

    /**
     * On API 24 and above this uses the first entry of the default locale list. The result is
     * language and country joined by a hyphen, such as zh-TW, with no script part.
     */
    public String getSysPreferredLocale() {
        Locale locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }

        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public LocaleListCompat getSystemLanguage() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        return ConfigurationCompat.getLocales(configuration);
    }

    public boolean isSimplifiedChinese() {
        String locale = getSysPreferredLocale();
        if (locale == null) {
            return false;
        }

        return locale.contains("Hans") || locale.contains("zh-CN") || locale.contains("zh-SG");
    }

    //多语言设置
    public void saveLanguageSetting(int language) {
        SPUtil.getInstance().putInt("save_language", language);
    }

    //包配置语言设置
    public void setAppLanguage(Context context) {
        // On API 24 and above both setLocale and setLocales are applied. updateConfiguration then
        // changes the context's existing resources in place, so strings loaded afterwards use the
        // new locale.
        Locale languageLocale = getLanguageLocale();
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(languageLocale);
            configuration.setLocales(new LocaleList(languageLocale));
            context.createConfigurationContext(configuration);
        } else {
            configuration.setLocale(languageLocale);
        }
        resources.updateConfiguration(configuration, dm);
    }

}
