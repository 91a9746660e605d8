/*
 * Shows the device menu entries in a RecyclerView and, when one is clicked, opens an editor chosen
 * by its command code. Storage format and reset get a confirm dialog, SSID, password and device
 * name get a length-checked text input, and durations and intervals get a time picker. Other
 * entries get an option picker. The chosen value goes back through a matching presenter setter.
 * The confirm and input dialogs are built once in onCreate and reused, so each open sets their
 * title, message and listener again. A menu's rule string, split on "#", sets the type and bounds
 * used by the input and time pickers.
 */
package com.pelveren.lercenker.main.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelveren.lercenker.R;
import com.pelveren.lercenker.adapter.ExpandableBaseAdapter;
import com.pelveren.lercenker.adapter.MenuExpandAdapter;
import com.pelveren.lercenker.base.BaseMVPFragment;
import com.pelveren.lercenker.common.dialog.ConfirmDialog;
import com.pelveren.lercenker.common.dialog.InputDialog;
import com.pelveren.lercenker.common.dialog.LoadingDialog;
import com.pelveren.lercenker.common.entity.MenuChild;
import com.pelveren.lercenker.common.entity.MenuGroup;
import com.pelveren.lercenker.common.util.TimeUtil;
import com.pelveren.lercenker.main.contract.Menu;
import com.pelveren.lercenker.main.presenter.MenuPresenter;
import com.pelveren.open.link.LinkCode;
import com.pelveren.open.link.LinkMenu;
import com.pelveren.open.link.LinkMenuOption;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.hjq.toast.ToastUtils;

/**
 * Hosts the device menu list and opens a confirm dialog, text input, option picker or time picker
 * per command code. Dialogs are reused across clicks, so each open resets title, message and
 * listeners; the confirm dialog shows a title only.
 */
public class MenuFragment extends BaseMVPFragment<Menu.View, MenuPresenter> implements Menu.View, MenuExpandAdapter.ChildItemOnclickListener {
    private RecyclerView                                 mMenuListRecyclerView = null;
    private MenuExpandAdapter                            mMenuListAdapter      = null;
    /**
     * Built lazily in showOptionPickerView and set back to null on dismiss, so each open builds a
     * new picker for the menu just clicked.
     */
    private OptionsPickerView<String> mMenuOptionPicker = null;
    /**
     * Replaced on every time-picker open; for the monitoring period it is replaced again by the
     * end-time picker.
     */
    private TimePickerView                               mTimePicker;
    private InputDialog                                  mInputDialog;
    private ConfirmDialog                                mConfirmDialog;
    private View                                         mContentView;

    /**
     * Keeps the options' order, so a picker row index equals the option index passed on as
     * options1.
     */
    private List<String> mapOptionListToStringList(List<LinkMenuOption> options) {
        List<String> stringList = new ArrayList<>();
        for (LinkMenuOption item : options) {
            stringList.add(item.getDisplay());
        }
        return stringList;
    }

    /**
     * True only for parking guard and the two time-lapse recording commands; it decides whether
     * the picker's tip line is shown or hidden.
     */
    private boolean shouldShowTip(LinkMenu menu) {
        return menu.getCmd() == LinkCode.Command.LINK_CMD_PARKING_GUARD
                || menu.getCmd() == LinkCode.Command.LINK_CMD_TIMELAPSE_REC_FPS
                || menu.getCmd() == LinkCode.Command.LINK_CMD_TIMELAPSE_REC_DURATION;
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialogs need a context, so they are only created when the fragment already has one
        // here.
        if (getContext() != null) {
            mConfirmDialog = new ConfirmDialog(getContext());
            mInputDialog = new InputDialog(getContext());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_menu, container, false);

        mMenuListRecyclerView = mContentView.findViewById(R.id.menu_recyclerview);

        mMenuListRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return mContentView;
    }

    @Override
    public void onMenuListChanged(List<ExpandableBaseAdapter.ItemData<MenuGroup, MenuChild>> dataList) {
        // The adapter is created from the first list only; later calls just refresh it, so updates
        // appear only if that same list object was changed.
        if (mMenuListAdapter == null) {
            mMenuListAdapter = new MenuExpandAdapter(getContext(), dataList);
            mMenuListAdapter.setListener(this);
            mMenuListRecyclerView.setAdapter(mMenuListAdapter);
        }
        mMenuListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMenuStateChanged(LinkMenu menu) {
        // A state change can arrive before any list has been shown, when no adapter exists yet.
        if (mMenuListAdapter != null) {
            mMenuListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(LinkMenu menu, int pos, RecyclerView.Adapter adapter) {
        // Commands with their own editor return from this switch; commands that leave it go on to
        // the option-picker check below.
        switch (menu.getCmd()) {
            case LinkCode.Command.LINK_CMD_FORMAT_INTERNAL_STORAGE: { // 格式化 eMMC
                MobclickAgent.onEvent(getActivity(), "formatEMMC");
                mConfirmDialog.setTitle(getString(R.string.menu_confirm_dialog_message_format_emmc));
                // The argument is 0 for the internal-storage case and 1 for the card case.
                mConfirmDialog.setOnConfirmListener(() -> mPresenter.formatStorage(0));
                mConfirmDialog.show();
                break;
            }
            case LinkCode.Command.LINK_CMD_FORMAT_EXTERNAL_STORAGE: { // 格式化 TF 卡
                MobclickAgent.onEvent(getActivity(), "formatTFCard");
                mConfirmDialog.setTitle(getString(R.string.menu_confirm_dialog_message_format_tf_card));
                mConfirmDialog.setOnConfirmListener(() -> mPresenter.formatStorage(1));
                mConfirmDialog.show();
                break;
            }
            case LinkCode.Command.LINK_CMD_SYSTEM_RESET: { // 系统重置
                MobclickAgent.onEvent(getActivity(), "systemReset");
                mConfirmDialog.setTitle(getString(R.string.menu_confirm_dialog_title_reset));
                mConfirmDialog.setTitle(getString(R.string.menu_confirm_dialog_message_reset));
                mConfirmDialog.setOnConfirmListener(() -> mPresenter.systemReset());
                mConfirmDialog.show();
                return;
            }
            case LinkCode.Command.LINK_CMD_WIFI_SSID: { // WiFi SSID
                showInputView(menu, getString(R.string.menu_input_dialog_title_ssid));
                return;
            }
            case LinkCode.Command.LINK_CMD_WIFI_PASSWORD: { // WiFi 密码
                showInputView(menu, getString(R.string.menu_input_dialog_title_password));
                return;
            }
            case LinkCode.Command.LINK_CMD_CAMERA_NAME: { // 设备名称
                showInputView(menu, getString(R.string.menu_input_dialog_title_device_name));
                return;
            }
            case LinkCode.Command.LINK_CMD_VIDEO_LENGTH: { // 循环录像时长
                // The option position is only read for the monitoring period, so these direct
                // openings pass 0.
                showTimePickerView(menu, 0, getString(R.string.unifiedlink_command_loop_recording_time));
                return;
            }
            case LinkCode.Command.LINK_CMD_PIR_INTERVAL: { // pir 拍摄间隔
                showTimePickerView(menu, 0, getString(R.string.unifiedlink_command_pir_interval));
                return;
            }
            case LinkCode.Command.LINK_CMD_PIR_TIMELAPSE_TIME: { // 定时拍摄间隔
                showTimePickerView(menu, 0, getString(R.string.unifiedlink_command_timed_photo_interval));
                return;
            }
        }

        // The option picker needs options and a non-negative active index, because it preselects
        // that index.
        if (menu.getOptions() != null && menu.getActive() >= 0) {
            showOptionPickerView(menu);
        }
    }

    private void showOptionPickerView(LinkMenu menu) {
        if (mMenuOptionPicker == null) {
            mMenuOptionPicker =
                    new OptionsPickerBuilder(
                            getActivity(),
                            (options1, options2, options3, v) -> {
                                // The picker closes first. For the monitoring period, the chosen
                                // index then goes to the time picker as optionPosition instead of
                                // being applied.
                                mMenuOptionPicker.dismiss();

                                if (menu.getCmd() == LinkCode.Command.LINK_CMD_PIR_MONITORING_PERIOD_TIME) {
                                    showTimePickerView(menu, options1, getString(R.string.unifiedlink_command_monitor_period));
                                } else {
                                    mPresenter.setMenuState(menu, options1);
                                }

                            }
                    )
                            .setLayoutRes(
                                    R.layout.view_custom_picker,
                                    v -> {
                                        // The custom layout supplies its own buttons. Submit calls
                                        // returnData, which runs the select callback above.
                                        TextView tvSubmit = v.findViewById(R.id.tv_submit);
                                        TextView tvCancel = v.findViewById(R.id.tv_cancel);
                                        TextView tvTitle = v.findViewById(R.id.tv_title);
                                        TextView tvTip = v.findViewById(R.id.tv_tip);
                                        tvTitle.setText(menu.getName());

                                        if (shouldShowTip(menu)) {
                                            tvTip.setText(getContext().getString(R.string.linksdk_menu_option_tip));
                                        } else {
                                            tvTip.setVisibility(View.GONE);
                                        }

                                        tvSubmit.setOnClickListener(v1 -> mMenuOptionPicker.returnData());
                                        tvCancel.setOnClickListener(v12 -> mMenuOptionPicker.dismiss());
                                    }
                            )
                            .setItemsVisibleCount(5)
                            .build();

            // Clearing the reference on dismiss forces the next open to rebuild the picker, so the
            // lambdas capture the newly clicked menu, title and tip.
            mMenuOptionPicker.setOnDismissListener(o -> mMenuOptionPicker = null);
        }

        // The items are set on every open, before the selection, so the active index points into
        // the current list.
        mMenuOptionPicker.setPicker(
                mapOptionListToStringList(
                        menu.getOptions()
                )
        );


        mMenuOptionPicker.setSelectOptions(menu.getActive());
        mMenuOptionPicker.show();
    }

    private void showTimePickerView(LinkMenu menu, int optionPosition, String titleText) {
        // The default time comes from the active option, so it needs options and a non-negative
        // active index.
        if (menu == null || menu.getOptions() == null || menu.getActive() < 0) {
            return;
        }
        // 规则格式: 类型#最大值#最小值
        String rule = menu.getRule();
        // Defaults apply when there is no rule: type HMS and a range from 0 to 86399, which is
        // 24*3600-1, the last second of a day.
        String type = "HMS";
        String startTime = "0";
        String endTime = "86399";
        if (!TextUtils.isEmpty(rule)) {
            Pattern pattern = Pattern.compile("#");
            String[] strings = pattern.split(rule);
            // A rule reads type#max#min, so the middle part is the end bound. For example,
            // "HMS#3600#60" gives start 60 and end 3600. A one-part rule sets only the type, and
            // any other count keeps the defaults.
            if (strings.length == 3) {
                type = strings[0];
                endTime = strings[1];
                startTime = strings[2];
            } else if (strings.length == 1) {
                type = strings[0];
            }
        }
        String defaultTime = "00:00:00";
        if (menu.getOptions().get(menu.getActive()) != null) {
            // The active option's name is the preselected value; it is parsed below with the
            // format for the rule type.
            defaultTime = menu.getOptions().get(menu.getActive()).getName();
        }
        // The monitoring period picks two times in a row, so this first picker is titled as the
        // start time, replacing the caller's title.
        if (menu.getCmd() == LinkCode.Command.LINK_CMD_PIR_MONITORING_PERIOD_TIME) {
            titleText = getString(R.string.menu_input_dialog_start_time);
        }
        // Copied into a variable that is never reassigned, because the lambdas need one and type
        // is reassigned above.
        String finalType = type;
        mTimePicker = new TimePickerBuilder(getContext(), (date, v) -> {

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Only the time of day counts, as seconds since midnight. For example, 01:02:03 gives
            // 3600+120+3 = 3723.
            int time = calendar.get(Calendar.HOUR_OF_DAY) * 3600 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND);

            switch (menu.getCmd()) {
                case LinkCode.Command.LINK_CMD_VIDEO_LENGTH: // 循环录像时长
                    mPresenter.setVideoLength(time);
                    break;
                case LinkCode.Command.LINK_CMD_PIR_INTERVAL:  // pir 拍摄间隔
                    mPresenter.setPIRInterval(time, finalType);
                    break;
                case LinkCode.Command.LINK_CMD_PIR_TIMELAPSE_TIME:  // 定时拍摄间隔
                    mPresenter.setPIRTimeLapseTime(time, finalType);
                    break;
                case LinkCode.Command.LINK_CMD_PIR_MONITORING_PERIOD_TIME: {  // 监控时间段
                    // 选择结束时间
                    mTimePicker = new TimePickerBuilder(getContext(), (date1, v1) -> {
                        // The start comes from the outer picker's date and the end from this one.
                        // Both are formatted with the rule type and sent with the option index
                        // picked earlier.
                        mPresenter.setMonitorPeriod(optionPosition, TimeUtil.getTimeFormat(finalType).format(date), TimeUtil.getTimeFormat(finalType).format(date1));
                    })
                            .setTitleText(getString(R.string.menu_input_dialog_end_time))
                            .setType(TimeUtil.getTimeType(finalType))
                            .setDialog(true)
                            .build();
                    mTimePicker.show();
                }
                break;
            }


        }
        ).setRangDate(TimeUtil.getCalendar(startTime), TimeUtil.getCalendar(endTime))
                .setTitleText(titleText)
                .setType(TimeUtil.getTimeType(type))
                .setCancelText(getString(R.string.cancel))
                .setSubmitText(getString(R.string.ok))
                .setDialog(false).build();
        try {
            // Preselects the active value for these commands. If parsing fails, the trace is
            // printed and the picker opens without that preset.
            if (menu.getCmd() == LinkCode.Command.LINK_CMD_PIR_INTERVAL
                    || menu.getCmd() == LinkCode.Command.LINK_CMD_PIR_MONITORING_PERIOD_TIME
                    || menu.getCmd() == LinkCode.Command.LINK_CMD_PIR_TIMELAPSE_TIME
                    || menu.getCmd() == LinkCode.Command.LINK_CMD_VIDEO_LENGTH
            ) {
                Calendar calendar = Calendar.getInstance();
                Date date = TimeUtil.getTimeFormat(type).parse(defaultTime);
                Objects.requireNonNull(date);
                calendar.setTime(date);
                mTimePicker.setDate(calendar); // 设置当前时间
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mTimePicker.show();
    }

    private void showInputView(LinkMenu menu, String title) {
        if (menu == null) return;
        // 规则格式: 类型#最大长度#最小长度
        String rule = menu.getRule();
        // A rule reads type#maxLength#minLength. Only a three-part rule changes the default bounds
        // of 1 to 12.
        String min = "1";
        String max = "12";
        if (!TextUtils.isEmpty(rule)) {
            Pattern pattern = Pattern.compile("#");
            String[] strings = pattern.split(rule);
            if (strings.length == 3) {
                max = strings[1];
                min = strings[2];
            }
        }
        mInputDialog.setTitle(title);
        // The message shows one number when the bounds are equal, otherwise a range such as
        // "1-12".
        if (min.equals(max)) {
            mInputDialog.setMessage(String.format(getString(R.string.menu_input_dialog_message_password), min));
        } else {
            mInputDialog.setMessage(String.format(getString(R.string.menu_input_dialog_message_password), min + "-" + max));
        }
        // The SSID is prefilled from its active option; the other inputs use the first option.
        if (LinkCode.Command.LINK_CMD_WIFI_SSID == menu.getCmd()) {
            LinkMenuOption activeOption = menu.getOptions().get(menu.getActive());
            mInputDialog.setEditDefault(activeOption.getName());
        } else {
            mInputDialog.setEditDefault(menu.getOptions().get(0).getName());
        }
        mInputDialog.show();
        int finalMin = Integer.parseInt(min);
        int finalMax = Integer.parseInt(max);
        // The button listener is attached after show(). The dialog is dismissed below only for
        // unchanged or accepted input; empty, too short or too long input shows a toast.
        mInputDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((v) -> {
            if (TextUtils.isEmpty(mInputDialog.getEditContent())) {
                ToastUtils.show(getString(R.string.menu_input_dialog_no_input));
            } else if (mInputDialog.getEditContent().length() < finalMin) {
                ToastUtils.show(String.format(getString(R.string.menu_input_dialog_less_input), finalMin));
            } else if (mInputDialog.getEditContent().length() > finalMax) {
                ToastUtils.show(String.format(getString(R.string.menu_input_dialog_more_input), finalMax));
            } else if (mInputDialog.getEditContent().equals(menu.getOptions().get(LinkCode.Command.LINK_CMD_WIFI_SSID == menu.getCmd() ? menu.getActive() : 0).getName())) {
                ToastUtils.show(getString(R.string.menu_input_dialog_no_change));
                mInputDialog.dismiss();
            } else {
                // Only these three commands reach a presenter setter; any other command just
                // closes the dialog.
                switch (menu.getCmd()) {
                    case LinkCode.Command.LINK_CMD_CAMERA_NAME:
                        mPresenter.setCameraName(mInputDialog.getEditContent());
                        break;
                    case LinkCode.Command.LINK_CMD_WIFI_SSID:
                        mPresenter.setWiFiSSID(mInputDialog.getEditContent());
                        break;
                    case LinkCode.Command.LINK_CMD_WIFI_PASSWORD:
                        mPresenter.setWiFiPassphrase(mInputDialog.getEditContent());
                        break;
                    default:
                        break;
                }
                mInputDialog.dismiss();
            }
        });
    }

    @Override
    public void toggleLoadingViewState(boolean isShow) {
        if (isShow) {
            // Uses the shared LoadingDialog instance, so show and cancel act on the same dialog.
            LoadingDialog.getInstance().show();
        } else {
            LoadingDialog.getInstance().cancel();
        }
    }

    @Override
    public void showToast(int msgResId) {
        ToastUtils.show(getResources().getString(msgResId));
    }


    @NonNull
    @Override
    protected MenuPresenter createPresenter() {
        return new MenuPresenter(this);
    }

}
