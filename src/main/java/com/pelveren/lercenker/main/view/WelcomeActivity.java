/*
 * Shows a welcome screen for two seconds, then opens HomeActivity and finishes itself once it is
 * no longer visible. onCreate closes the activity at once when the launch intent carries
 * FLAG_ACTIVITY_BROUGHT_TO_FRONT. It starts UpdateService only when the stored privacy flag is
 * true, and on API 31+ it replaces the system splash exit with a slide-up. onStart arms a Timer
 * and onStop cancels it, so leaving before two seconds pass means HomeActivity is never started
 * from here.
 */
package com.pelveren.lercenker.main.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.window.SplashScreenView;

import androidx.annotation.NonNull;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.base.BaseMVPActivity;
import com.pelveren.lercenker.common.util.SPUtil;
import com.pelveren.lercenker.main.contract.Default;
import com.pelveren.lercenker.main.presenter.DefaultPresenter;
import com.pelveren.lercenker.main.service.UpdateService;

import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends BaseMVPActivity<Default.View, DefaultPresenter> implements Default.View {
    private Timer timer;
    private TimerTask timerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes this duplicate when an existing task is brought forward. Calling finish() inside
        // onCreate sends the activity straight to onDestroy, so onStart and onStop never run with
        // null timer fields.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_welcome);
        boolean privacyPolicyStatus = SPUtil.getInstance().getBoolean("privacy_policy_status", false);
        if (privacyPolicyStatus) {
            startService(new Intent(this, UpdateService.class));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getSplashScreen().setOnExitAnimationListener(splashScreenView -> {
                ObjectAnimator slideUp = ObjectAnimator.ofFloat(
                        splashScreenView,
                        View.TRANSLATION_Y,
                        0,
                        -splashScreenView.getHeight()
                );
                slideUp.setInterpolator(new AnticipateInterpolator());
                slideUp.setDuration(500L);

                slideUp.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(@NonNull Animator animator) {
                        // Without remove() the splash view would stay on top of the content after
                        // sliding up.
                        splashScreenView.remove();
                    }
                });

                slideUp.start();
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread 2000 ms after onStart.
                startActivity(new Intent(WelcomeActivity.this, HomeActivity.class));
            }
        };
        timer.schedule(timerTask, 2000);
    }

    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
        timer = null;
        timerTask.cancel();
        timerTask = null;
        // Finishing here drops this screen once HomeActivity covers it, so pressing back in
        // HomeActivity does not return to it.
        finish();
    }

    /**
     * Left empty so back presses are ignored while the welcome screen waits.
     */
    @Override
    public void onBackPressed() {

    }

    @NonNull
    @Override
    protected DefaultPresenter createPresenter() {
        return new DefaultPresenter(this);
    }
}
