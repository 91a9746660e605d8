/*
 * Drives the camera preview screen. It pulls the device's menu list and live state through
 * RxLinkSDK, keeps them in fields, and pushes results to the Preview view. onCreate attaches
 * LiveData observers. onStart runs one chained load: the menu list, stream URLs on the first call
 * only, the saved work mode, multi-storage support, card state, recording state, battery, and the
 * extra menu entries. onDestroy removes the observers. Work-mode, single-menu and card-state
 * changes all travel through PreviewLiveDataManager, and device notifications and user actions
 * post to the same channels. So mMenuList, mCurrentWorkMode and the cached flags are shared by
 * every path.
 */
package com.pelveren.lercenker.main.presenter;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.android.common.mvp.AbsPresenter;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.common.entity.DeviceInfo;
import com.pelveren.lercenker.common.entity.WorkMode;
import com.pelveren.lercenker.common.util.I18NUtil;
import com.pelveren.lercenker.common.util.LinkSDKUtil;
import com.pelveren.lercenker.common.util.MenuUtil;
import com.pelveren.lercenker.common.util.SPUtil;
import com.pelveren.lercenker.common.util.StringUtil;
import com.pelveren.lercenker.common.util.WorkModeUtil;
import com.pelveren.lercenker.main.contract.Preview;
import com.pelveren.lercenker.main.livedata.PreviewLiveDataManager;
import com.pelveren.lercenker.model.DeviceManager;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.Link;
import com.pelveren.open.link.LinkBattery;
import com.pelveren.open.link.LinkCode;
import com.pelveren.open.link.LinkMenu;
import com.pelveren.open.link.LinkMenuOption;
import com.pelveren.open.link.LinkResult;
import com.pelveren.open.link.LinkSpace;
import com.pelveren.open.link.LinkStreamUrl;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every Rx chain here ends in as(bindLifecycle()).subscribe() and drops the returned value, which
 * is the warning this annotation suppresses.
 */
@SuppressWarnings("CheckResult")
public class PreviewPresenter extends AbsPresenter<Preview.View> implements Preview.Presenter {

    //用于标识某个功能(麦克风、红外灯、画中画)的几种状态
    public @interface FunctionState{
        //开
        int FUNCTION_ON = 1;
        //关
        int FUNCTION_OFF = 2;
        //无
        int FUNCTION_NONE = 0;
    }

    /**
     * Sentinel -1 for numeric fields not yet read from the device. reloadLiveStream also compares
     * WorkMode.getParent() with it to tell whether a mode has a parent mode.
     */
    private static final int STATE_UNKNOWN = -1;

    //是否第一次加载
    private boolean mIsFirstLoad = true;

    //当前工作模式
    private WorkMode mCurrentWorkMode = null;
    //麦克风是否开启
    private boolean mIsMicEnabled = false;
    //红外灯是否开启
    private boolean mIsIRLedEnabled = false;
    //循环录像的间隔时间
    private int mLoopRecInterval = STATE_UNKNOWN;
    //分辨率
    private String mResolutionValue = "";
    //帧率，从分辨率中 FPS 前的数字解析
    private int mFpsValue = STATE_UNKNOWN;
    //定时拍照是否开启
    private boolean mIsTimerPhotoEnabled = false;
    //延时录像的时间
    private int mTimeLapseRecValue = STATE_UNKNOWN;
    //不同工作模式下的视频流地址，通过工作模式取
    private final Map<Integer, String> mLiveStreamUrlMap = new HashMap<>();
    //当前设备是否支持多卡
    private boolean mIsMultipleStorageSupported = false;
    //存储卡状态
    private int mStorageState = STATE_UNKNOWN;
    //是否正在录制视频
    private boolean mIsRecording = false;
    //是否正在定时拍照
    private boolean mIsTimerPhoto = false;
    //监听工作模式的变化
    private final Observer<WorkMode> workModeStateObserver;
    //从设备拉取的菜单列表缓存
    private final List<LinkMenu> mMenuList = new ArrayList<>();
    //监听单个 Menu 的状态，如有修改，将更新界面的 UI 状态
    private final Observer<LinkMenu> menuStateObserver;
    //当前连接的设备信息
    private DeviceInfo mCurrentDeviceInfo = null;
    /**
     * Fed by postNewCardState. It always forwards the state to the view, but it changes
     * mStorageState, and may reload the stream, only when the value differs from the stored one.
     */
    private final Observer<Integer> cardStateObserver;
    /**
     * Any value on the reset LiveData triggers reloadState(false), so the menu list is fetched
     * again with the reset flag off.
     */
    private final Observer<Integer> resetStateObserver;

    /**
     * Builds the four LiveData observers as lambdas over this presenter's fields. They are
     * attached only in onCreate through observePreviewState, so none of them runs before that.
     */
    public PreviewPresenter(Preview.View view) {
        super(view);
        // Runs for every posted work mode, even an unchanged one, so the stream, resolution and
        // FPS are refreshed on each post. mCurrentWorkMode must be assigned first, because
        // reloadLiveStream and filterResolutionAndFPS both read it.
        workModeStateObserver = mode -> {
            //表示工作模式改变
            if (mCurrentWorkMode != mode) {
                //如果前面改变了，那么就给 WorkMode 赋值
                mCurrentWorkMode = mode;
            }
            //重新加载视频流
            reloadLiveStream();
            //给用户看的分辨率和帧率
            filterResolutionAndFPS();
            //通知界面工作模式已改变
            getView().onWorkModeChanged(mCurrentWorkMode);
        };
        // Applies one menu whose active option changed, as posted through MenuStateLiveData, for
        // example by updateMenuState or updateHuntingModeMenuState. It reads the option at
        // getActive() and dispatches on the menu's command.
        menuStateObserver = menu -> {
            if (menu == null) {
                return;
            }
            List<LinkMenuOption> options = menu.getOptions();
            // A menu with no options has no active value to apply, so it is ignored.
            if (options == null || options.isEmpty()) {
                return;
            }
            //当前选中的选项
            LinkMenuOption option = options.get(menu.getActive());
            if (option == null) {
                return;
            }
            // The option name is the device-side value. Extra is the display text: it is saved to
            // SPUtil for the time-lapse and timer menus, and appended as the SSID suffix for the
            // WiFi name menu.
            String menuActiveValue = options.get(menu.getActive()).getName();
            String menuActiveDisplay = options.get(menu.getActive()).getExtra();
            //点击了哪个设置选项
            switch (menu.getCmd()) {
                case LinkCode.Command.LINK_CMD_MIC:
                    // Mic and IR LED states are re-derived from the cached mMenuList rather than
                    // from the posted menu, and the view is told ON, OFF or NONE.
                    filterMicState(mMenuList);
                    break;
                case LinkCode.Command.LINK_CMD_PIR_IR_LED:
                    filterIRLedState(mMenuList);
                    break;
                // The time-lapse menu at index 0 switches the device back to recording mode. A
                // higher index only stores its display text under "time_lapse_recording" and
                // leaves the mode as it is.
                case LinkCode.Command.LINK_CMD_TIMELAPSE_REC:
                    configTimeLapseRecValue(option);
                    if (menu.getActive() > 0) {
                        SPUtil.getInstance().putString("time_lapse_recording", menuActiveDisplay);
                    } else if (menu.getActive() == 0){
                        changeWorkMode(WorkModeUtil.RECORDING_MODE, false);
                    }
                    break;
                case LinkCode.Command.LINK_CMD_TIMER_PHOTO:
                    configTimerPhoto(option);
                    // Index 0 returns the device to photo mode. Any other index stores its display
                    // text under "timed_capture" and puts the device in timed-photo mode.
                    if (menu.getActive() > 0) {
                        SPUtil.getInstance().putString("timed_capture", menuActiveDisplay);
                        changeWorkMode(WorkModeUtil.getWorkMode(2001), false);
                    } else if (menu.getActive() == 0){
                        changeWorkMode(WorkModeUtil.PHOTO_MODE, false);
                    }
                    break;
                // The SSID and password menus keep the saved DeviceInfo record in step with the
                // value the device now reports. Both are skipped until saveDevice has been called.
                case LinkCode.Command.LINK_CMD_WIFI_SSID:
                    updateDeviceWifiSSID(menuActiveValue, menuActiveDisplay);
                    break;
                case LinkCode.Command.LINK_CMD_WIFI_PASSWORD:
                    updateDeviceWifiPassword(menuActiveValue);
                    break;
                // A resolution change alters both the shown resolution/FPS and the stream, so both
                // are refreshed, resolution first.
                case LinkCode.Command.LINK_CMD_PHOTO_RESOLUTION:
                case LinkCode.Command.LINK_CMD_VIDEO_RESOLUTION:
                    filterResolutionAndFPS();
                    reloadLiveStream();
                    break;
                // The loop interval is parsed from the posted menu itself before the stream is
                // reloaded.
                case LinkCode.Command.LINK_CMD_VIDEO_LOOP_REC:
                    configLoopRecInterval(menu);
                    reloadLiveStream();
                    break;
                case LinkCode.Command.LINK_CMD_DATE_LOGO:
                case LinkCode.Command.LINK_CMD_PIP_MULTIPLE_LENS:
                    reloadLiveStream();
                    break;
            }
        };
        cardStateObserver = cardState -> {
            getView().onStorageStateChanged(cardState);
            if (mStorageState == cardState) {
                return;
            }
            // The stream reloads only on a move from OK to FULL, ERROR or REMOVED. For example,
            // OK→FULL reloads, while REMOVED→OK only updates mStorageState.
            int lastCardState = mStorageState;
            mStorageState = cardState;
            if (lastCardState == LinkCode.StorageState.LINK_CARD_OK
                    && (cardState == LinkCode.StorageState.LINK_CARD_FULL
                    || cardState == LinkCode.StorageState.LINK_CARD_ERROR
                    || cardState == LinkCode.StorageState.LINK_CARD_REMOVED)) {
                reloadLiveStream();
            }
        };
        resetStateObserver = resetState -> reloadState(false);
    }

    /**
     * 将数据追加到菜单列表中
     * @param cmd 反应在列表中哪行数据的 ID
     * @param add 新增的数据
     */
    private void appendMenuToLocalMenuListCache(int cmd, String add) {
        // Writes a value fetched separately, such as storage space or the firmware version, into
        // option 0 of an existing cached menu and makes that option active. A menu absent from
        // mMenuList is skipped. A missing option list or first option is created, and any further
        // options are left untouched.
        LinkMenu menu = findMenuByCmd(cmd);
        if (menu == null) {
            return;
        }
        if (menu.getOptions() == null) {
            menu.setOptions(new ArrayList<>());
        }
        if (menu.getOptions().isEmpty()) {
            LinkMenuOption option = new LinkMenuOption();
            option.setName(add);
            option.setDisplay(add);
            menu.getOptions().add(option);
        } else {
            // When options already exist, only the first one's name and display are overwritten.
            menu.getOptions().get(0).setName(add);
            menu.getOptions().get(0).setDisplay(add);
        }
        menu.setActive(0);
    }

    /**
     * Builds the extra fetches that fill the synthetic menu entries. These are the recording time
     * while recording, storage space for each internal or external storage menu, and the version
     * for a version menu. concat runs them one after another in that order. An empty list
     * completes at once, and the first error stops the rest.
     */
    private Observable<?> appendSpecialMenu(List<LinkMenu> list) {
        List<Observable<?>> observables = new ArrayList<>();
        if (mIsRecording) {
            // The recording time is fetched only while mIsRecording is set; getRecTime sends it to
            // the view through onRecTimeChanged.
            observables.add(getRecTime());
        }
        for (LinkMenu menu : list) {
            switch (menu.getCmd()) {
                case LinkCode.Command.LINK_CMD_INTERNAL_STORAGE_SPACE:
                    observables.add(getStorageSpace(LinkCode.StorageType.LINK_STORAGE_INTERNAL));
                    break;
                case LinkCode.Command.LINK_CMD_EXTERNAL_STORAGE_SPACE:
                    observables.add(getStorageSpace(LinkCode.StorageType.LINK_STORAGE_EXTERNAL));
                    break;
                case LinkCode.Command.LINK_CMD_VERSION:
                    observables.add(getSystemVersion());
                    break;
                default:
                    break;
            }
        }
        return Observable.concat(observables);
    }

    /**
     * 根据 cmd 编号查找菜单
     * @param cmd 菜单编号
     */
    private LinkMenu findMenuByCmd(int cmd) {
        // Linear scan that returns the first cached menu with a matching command, or null. The
        // empty check only short-circuits the loop.
        if (mMenuList.isEmpty()) {
            return null;
        }
        for (int i = 0; i < mMenuList.size(); i++) {
            if (mMenuList.get(i).getCmd() == cmd) {
                return mMenuList.get(i);
            }
        }
        return null;
    }

    /**
     * 将设备中保存的 WiFi 名字修改为新的 WiFi 名字
     *
     * @param name  新的 WiFi 名字
     * @param extra WiFi 名字的后缀
     */
    private void updateDeviceWifiSSID(String name, String extra) {
        // Does nothing until saveDevice has set mCurrentDeviceInfo, or when the new name is empty.
        if (mCurrentDeviceInfo == null) {
            return;
        }
        if (TextUtils.isEmpty(name)) {
            return;
        }
        // A non-empty extra is joined with a hyphen, so name "CAM" with extra "01" is saved as
        // "CAM-01", the same text configWifiSSIDMenuDisplayName shows.
        if (!TextUtils.isEmpty(extra)) {
            name = name + "-" + extra;
        }
        // The new record copies every other field from the current one. DeviceManager.updateDevice
        // receives the old and new records, and then the in-memory copy is patched and its update
        // time refreshed.
        DeviceInfo newDeviceInfo = new DeviceInfo();
        newDeviceInfo.setName(mCurrentDeviceInfo.getName());
        newDeviceInfo.setBleName(mCurrentDeviceInfo.getBleName());
        newDeviceInfo.setBleMac(mCurrentDeviceInfo.getBleMac());
        newDeviceInfo.setWifiSSID(name);
        newDeviceInfo.setWifiPwd(mCurrentDeviceInfo.getWifiPwd());
        newDeviceInfo.setWifiMac(mCurrentDeviceInfo.getWifiMac());
        DeviceManager.updateDevice(mCurrentDeviceInfo, newDeviceInfo);
        mCurrentDeviceInfo.setWifiSSID(name);
        mCurrentDeviceInfo.setUpdateTime(System.currentTimeMillis());
    }

    /**
     * 更新设备中保存的 WiFi 密码
     *
     * @param pwd 新的 WiFi 密码
     */
    private void updateDeviceWifiPassword(String pwd) {
        if (mCurrentDeviceInfo == null) {
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            return;
        }
        // Same copy-then-patch pattern as the SSID update, changing only the password field.
        DeviceInfo newDeviceInfo = new DeviceInfo();
        newDeviceInfo.setName(mCurrentDeviceInfo.getName());
        newDeviceInfo.setBleName(mCurrentDeviceInfo.getBleName());
        newDeviceInfo.setBleMac(mCurrentDeviceInfo.getBleMac());
        newDeviceInfo.setWifiSSID(mCurrentDeviceInfo.getWifiSSID());
        newDeviceInfo.setWifiPwd(pwd);
        newDeviceInfo.setWifiMac(mCurrentDeviceInfo.getWifiMac());
        DeviceManager.updateDevice(mCurrentDeviceInfo, newDeviceInfo);
        mCurrentDeviceInfo.setWifiPwd(pwd);
        mCurrentDeviceInfo.setUpdateTime(System.currentTimeMillis());
    }

    /**
     * Takes the last two characters before the first "FPS" in the upper-cased resolution name as
     * the frame rate. For example, "1080P30fps" becomes "1080P30", then "30", then 30. An empty
     * name, or one without FPS, gives 0.
     */
    private void configFPS() {
        if (TextUtils.isEmpty(mResolutionValue)) {
            mFpsValue = 0;
            return;
        }
        String value = mResolutionValue.toUpperCase();
        if (value.contains("FPS")) {
            String[] values = value.split("FPS");
            String fpsStr = values[0];
            fpsStr = fpsStr.substring(fpsStr.length() - 2);
            mFpsValue = Integer.parseInt(fpsStr);
        } else {
            mFpsValue = 0;
        }
    }

    /**
     * 循环录像间隔时间
     * @param menu 循环录像的菜单，从当前选中项中解析间隔时间
     */
    private void configLoopRecInterval(LinkMenu menu) {
        // A null menu, a menu without options, or an OFF option all give 0. An empty name, or one
        // from which StringUtil.getNumFromStr extracts nothing, gives STATE_UNKNOWN. Otherwise the
        // extracted digits are parsed as an integer with no unit conversion.
        if (menu == null || menu.getOptions() == null || menu.getOptions().isEmpty()) {
            mLoopRecInterval = 0;
            return;
        }
        String value = menu.getOptions().get(menu.getActive()).getName();
        if (TextUtils.isEmpty(value)) {
            mLoopRecInterval = STATE_UNKNOWN;
            return;
        }
        if (value.toUpperCase().contains("OFF")) {
            mLoopRecInterval = 0;
            return;
        }
        value = StringUtil.getNumFromStr(value);
        if (TextUtils.isEmpty(value)) {
            mLoopRecInterval = STATE_UNKNOWN;
            return;
        }
        mLoopRecInterval = Integer.parseInt(value);
    }

    /**
     * When no active option is found, mResolutionValue keeps its previous value, so the last known
     * resolution is still reported.
     */
    private void configResolution(List<LinkMenu> menuList, int cmd) {
        //找到用户选择的是哪个分辨率
        LinkMenuOption activateOption = MenuUtil.findActivatedOption(menuList, cmd);
        if (activateOption == null) {
            return;
        }
        mResolutionValue = activateOption.getName();
    }

    /**
     * 延时录像时间
     * @param option 当前选中的延时录像选项
     */
    private void configTimeLapseRecValue(LinkMenuOption option) {
        // Null, empty or OFF give 0 (off). A name with no extractable number gives STATE_UNKNOWN,
        // and otherwise the number is parsed. Unlike the loop interval, an empty name counts as
        // off here.
        if (option == null) {
            mTimeLapseRecValue = 0;
            return;
        }
        String value = option.getName();
        if (TextUtils.isEmpty(value)) {
            mTimeLapseRecValue = 0;
            return;
        }
        if (value.toUpperCase().contains("OFF")) {
            mTimeLapseRecValue = 0;
            return;
        }
        value = StringUtil.getNumFromStr(value);
        mTimeLapseRecValue = TextUtils.isEmpty(value) ? STATE_UNKNOWN : Integer.parseInt(value);
    }

    /**
     * Enabled only when the name is non-empty and contains neither "OFF" nor "Single". These
     * checks are case-sensitive, unlike the upper-cased checks in the other parsers.
     */
    private void configTimerPhoto(LinkMenuOption option) {
        if (option == null) {
            mIsTimerPhotoEnabled = false;
            return;
        }
        String value = option.getName();
        mIsTimerPhotoEnabled = !TextUtils.isEmpty(value)
                && !value.contains("OFF")
                && !value.contains("Single");
    }

    /**
     * 设置 WiFi 名字菜单的显示名称
     * @param menuList 从设备上拉取的，所有的 Menu
     */
    private void configWifiSSIDMenuDisplayName(List<LinkMenu> menuList) {
        // Sets the active SSID option's display text to name-extra, or just the name when extra is
        // empty, matching the SSID format updateDeviceWifiSSID saves.
        LinkMenuOption option = MenuUtil.findActivatedOption(menuList, LinkCode.Command.LINK_CMD_WIFI_SSID);
        if (option == null) {
            return;
        }
        if (!TextUtils.isEmpty(option.getExtra())) {
            option.setDisplay(option.getName() + "-" + option.getExtra());
        } else {
            option.setDisplay(option.getName());
        }
    }

    /**
     * 初始化可选的工作模式列表
     */
    private void configWorkModeList() {
        // Recording is always offered. Photo is added only when the synchronous capability check
        // returns no error and true; an errored check still leaves recording in the list.
        List<WorkMode> selectWorkModes = new ArrayList<>();
        selectWorkModes.add(WorkModeUtil.RECORDING_MODE);
        //设备是否支持拍照模式
        LinkResult<Boolean> hasPhotoCapability = Link.getInstance().checkCapability(LinkCode.Capability.LINK_CAP_PHOTO_MODE);
        if (!LinkSDKUtil.hasError(hasPhotoCapability)) {
            if (hasPhotoCapability.getData()) {
                selectWorkModes.add(WorkModeUtil.PHOTO_MODE);
            }
        }
        getView().onWorkModeListInitialized(selectWorkModes);
    }

    /**
     * 执行控制设备拍照 or 录像的动作
     */
    private Observable<LinkResult<Integer>> doDeviceCameraAction() {
        // Dispatches on the raw mode number. Modes 0 and 2001 take a photo, and modes 1 and 1015
        // request the opposite of mIsRecording, so recording starts or stops. Any other mode
        // returns null. mCurrentWorkMode must already be set.
        switch (mCurrentWorkMode.getMode()) {
            case 0:
                //拍摄一张照片
                return doTakePhotoAction();
            case 1:
            case 1015:
                //开始或停止视频录像
                return doVideoRecAction(!mIsRecording);
            case 2001:
                return doTakePhotoAction();
            default:
                break;
        }
        return null;
    }

    /**
     * 拍照动作的发起点
     */
    private Observable<LinkResult<Integer>> doTakePhotoAction() {
        // On an error result the view receives the error code before LinkSDKUtil.throwException is
        // called with the result. Failures are logged by doOnError.
        return RxLinkSDK.takePhoto()
                .doOnNext(result -> {
                    Logger.d("take photo result : %s", result);
                    if (LinkSDKUtil.hasError(result)) {
                        getView().onDeviceErrorState(result.getData(), R.string.preview_shooting_fail);
                        LinkSDKUtil.throwException(result);
                    }
                    //当前处于定时拍照模式，拍照按钮切为切换定时拍照状态按钮(开启or关闭定时拍照)
                    if (2001 == mCurrentWorkMode.getMode()) {
                        mIsTimerPhoto = !mIsTimerPhoto;
                        getView().onTimerPhotoStateChanged(mIsTimerPhoto);
                    }
                })
                .doOnError(throwable -> Logger.e(throwable, "take photo failed"));
    }

    /**
     * 执行开始或停止视频录像的动作
     *
     * @param recording 是否需要开始录像
     *                  true - 开始录像
     *                  false - 停止录像
     */
    private Observable<LinkResult<Integer>> doVideoRecAction(boolean recording) {
        //开启 or 关闭视频录制的 SDK 接口
        return RxLinkSDK.setVideoRecState(recording ? 1 : 0)
                .flatMap(result -> {
                    // Success requires code 0 and data >= 0; only then is mIsRecording changed,
                    // the view told, and the stream reloaded. Data equal to
                    // LINK_STATE_STORAGE_FULL posts a FULL card state, and other negative data
                    // sends the error code to the view. Every failure path returns
                    // LinkSDKUtil.throwError, so callers' error handlers run.
                    Logger.d("set video rec state [%s] : %s", recording, result);
                    if (result.getCode() == 0) {
                        //getData 返回值不小于 0 表示成功
                        if (result.getData() >= 0) {
                            //onVideoRecStateChanged 开启或关闭视频录制的状态，传递给界面
                            mIsRecording = recording;
                            getView().onVideoRecStateChanged(mIsRecording, true);
                            reloadLiveStream();
                            if (mIsRecording) {
                                // When starting, the chain continues with one recording-time
                                // fetch. When stopping, it completes with no further item, so
                                // later flatMap steps in a caller do not run.
                                return getRecTime();
                            } else {
                                return Observable.empty();
                            }
                        } else if (result.getData() == LinkCode.StateCode.LINK_STATE_STORAGE_FULL) {
                            // Posting FULL lets cardStateObserver reload the stream if the stored
                            // state was OK.
                            postNewCardState(LinkCode.StorageState.LINK_CARD_FULL);
                            return LinkSDKUtil.throwError(result);
                        } else {
                            getView().onDeviceErrorState(result.getData(), R.string.preview_tip_record_fail);
                            return LinkSDKUtil.throwError(result);
                        }
                    } else {
                        return LinkSDKUtil.throwError(result);
                    }
                }).doOnError(throwable -> Logger.e(throwable, "set video rec state [%s] failed", recording));
    }

    /**
     * Reports NONE when there is no active IR LED option. Otherwise it reports ON or OFF from a
     * case-insensitive match on "ON". In the NONE case mIsIRLedEnabled keeps its old value, and
     * setIRLedState toggles from that value.
     */
    private void filterIRLedState(List<LinkMenu> menuList) {
        LinkMenuOption infraredOption = MenuUtil.findActivatedOption(menuList, LinkCode.Command.LINK_CMD_PIR_IR_LED);
        if (infraredOption == null) {
            getView().onIRLedStateChanged(FunctionState.FUNCTION_NONE);
            return;
        }
        mIsIRLedEnabled = "ON".equalsIgnoreCase(infraredOption.getName());
        getView().onIRLedStateChanged(mIsIRLedEnabled ? FunctionState.FUNCTION_ON : FunctionState.FUNCTION_OFF);
    }

    /**
     * Same rule as the IR LED: NONE without an active option, otherwise ON or OFF by a
     * case-insensitive "ON" match, cached in mIsMicEnabled for setMicState.
     */
    private void filterMicState(List<LinkMenu> menuList) {
        LinkMenuOption microphoneOption = MenuUtil.findActivatedOption(menuList, LinkCode.Command.LINK_CMD_MIC);
        if (microphoneOption == null) {
            getView().onMicStateChanged(FunctionState.FUNCTION_NONE);
            return;
        }
        mIsMicEnabled = "ON".equalsIgnoreCase(microphoneOption.getName());
        getView().onMicStateChanged(mIsMicEnabled ? FunctionState.FUNCTION_ON : FunctionState.FUNCTION_OFF);
    }

    /**
     * PIP is reported ON whenever an active option exists, whatever its name; no OFF result is
     * produced here.
     */
    private void filterPIPStyleState(List<LinkMenu> menuList) {
        LinkMenuOption pipStyleOption = MenuUtil.findActivatedOption(menuList, LinkCode.Command.LINK_CMD_PIP_MULTIPLE_LENS);
        if (pipStyleOption == null) {
            getView().onPIPStyleStateChanged(FunctionState.FUNCTION_NONE);
            return;
        }
        getView().onPIPStyleStateChanged(FunctionState.FUNCTION_ON);
    }

    /**
     * A missing or disabled time-lapse menu means 0. Otherwise the active option is parsed by
     * configTimeLapseRecValue.
     */
    private void filterTimeLapseRecState(List<LinkMenu> menuList) {
        LinkMenu menu = MenuUtil.findMenu(menuList, LinkCode.Command.LINK_CMD_TIMELAPSE_REC);
        if (menu == null) {
            mTimeLapseRecValue = 0;
            return;
        }
        if (!menu.isEnabled()) {
            mTimeLapseRecValue = 0;
            return;
        }
        configTimeLapseRecValue(MenuUtil.findActivatedOption(menuList, LinkCode.Command.LINK_CMD_TIMELAPSE_REC));
    }

    /**
     * Picks the largest unit the value reaches and divides in float. For example, 1536 gives
     * "1.50KB" and 3221225472 gives "3.00G"; values below 1024 print whole bytes such as "512B".
     * The decimal separator follows the default locale.
     */
    private String formatSpaceNum(long space) {
        if (space >= 1024 * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2fG", space / 1024f / 1024f / 1024f);
        } else if (space >= 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.2fM", space / 1024f / 1024f);
        } else if (space >= 1024) {
            return String.format(Locale.getDefault(), "%.2fKB", space / 1024f);
        } else {
            return String.format(Locale.getDefault(), "%dB", space);
        }
    }

    /**
     * 存储空间大小的显示
     * @param linkSpace 读取存储空间的结构 LinkSpace
     */
    private String formatStorageSpace(LinkSpace linkSpace) {
        // Builds "free/total" when both are positive, so free 1536 with total 2048 gives
        // "1.50KB/2.00KB". Zero or negative free shows "0B/total", a non-positive total drops the
        // "/total" part, and null gives "0B".
        if (linkSpace == null) {
            return "0B";
        }
        if (linkSpace.getFree() <= 0) {
            if (linkSpace.getTotal() > 0) {
                return String.format(Locale.getDefault(), "0B/%s", formatSpaceNum(linkSpace.getTotal()));
            } else {
                return "0B";
            }
        } else {
            if (linkSpace.getTotal() > 0) {
                return String.format(Locale.getDefault(), "%s/%s",
                        formatSpaceNum(linkSpace.getFree()), formatSpaceNum(linkSpace.getTotal()));
            } else {
                return String.format(Locale.getDefault(), "%s", formatSpaceNum(linkSpace.getFree()));
            }
        }
    }

    /**
     * Replaces the whole mMenuList cache with the device's list, localizes each menu name, then
     * runs stateConfig to derive every cached setting. isReset is passed straight to
     * RxLinkSDK.getMenu. The cast requires the view to be a Context. On error only a toast is
     * shown, and the cache is left as it was.
     */
    private Observable<LinkResult<List<LinkMenu>>> getBaseMenuList(boolean isReset) {
        return RxLinkSDK.getMenu(isReset)
                //拉取菜单列表
                .doOnNext(result -> {
                    Logger.d("get menu list result: %s", result);
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    // The list is cleared and refilled in place rather than replaced, because
                    // mMenuList is final and this same object is what postNewMenuListState
                    // publishes.
                    mMenuList.clear();
                    mMenuList.addAll(result.getData());
                    for (LinkMenu item : mMenuList) {
                        I18NUtil.I18NMenuName((Context) getView(), item);
                    }
                    // stateConfig must run after the cache is filled, because
                    // filterResolutionAndFPS reads mMenuList rather than its argument.
                    stateConfig(mMenuList);
                })
                .doOnError(throwable -> {
                    Logger.e(throwable, "get menu list failed");
                    getView().showToast(R.string.file_list_get_device_files_error);
                });
    }

    /**
     * Forwards the device's battery state to the view after the usual error check.
     */
    private Observable<LinkResult<LinkBattery>> getBatteryState() {
        return RxLinkSDK.getBatteryState(1)
                .doOnNext(result -> {
                    Logger.d("get battery state result: %s", result);
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    getView().onBatteryStateChanged(result.getData().getState());
                }).doOnError(throwable -> Logger.e(throwable, "get battery state failed"));
    }

    /**
     * Fills mLiveStreamUrlMap keyed by mode number. Entries are only added or overwritten, never
     * removed, and this is fetched only on the first load, so reloadLiveStream uses the URLs from
     * that fetch.
     */
    private Observable<LinkResult<List<LinkStreamUrl>>> getLiveStreamUrl() {
        return RxLinkSDK.getStreamUrl()
                .doOnNext(result -> {
                    Logger.d("get stream url result: %s", result);
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    for (LinkStreamUrl item : result.getData()) {
                        mLiveStreamUrlMap.put(item.getMode(), item.getUrl());
                    }
                }).doOnError(throwable -> Logger.e(throwable, "get stream url failed"));
    }

    /**
     * 查询当前设备是否支持多卡
     */
    private Observable<LinkResult<Boolean>> getMultipleStorageState() {
        // Stores the capability flag that lets captureOrRecord and checkStorageState skip the
        // single-card check.
        return RxLinkSDK.checkCapability(LinkCode.Capability.LINK_CAP_MULTIPLE_STORAGE)
                .doOnNext(result -> {
                    Logger.d("get multiple storage state result: %s", result);
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    mIsMultipleStorageSupported = result.getData();
                }).doOnError(throwable -> Logger.e(throwable, "get multiple storage state failed"));
    }

    /**
     * Fetches the elapsed recording time and sends it to the view.
     */
    private Observable<LinkResult<Integer>> getRecTime() {
        return RxLinkSDK.getVideoRecTime()
                .doOnNext(result -> {
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    getView().onRecTimeChanged(result.getData());
                }).doOnError(throwable -> Logger.e(throwable, "get rec time failed"));
    }

    /**
     * 获取指定存储器的空间大小
     */
    private Observable<LinkResult<LinkSpace>> getStorageSpace(int storage) {
        // Maps the storage type to its menu command and writes the formatted space into that
        // menu's first option. Any storage other than internal is treated as external.
        return RxLinkSDK.getStorageSpace(storage)
                .doOnNext(result -> {
                    Logger.d("get storage space of [%d] result: %s", storage, result);
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    int menuListCmd = storage == LinkCode.StorageType.LINK_STORAGE_INTERNAL
                            ? LinkCode.Command.LINK_CMD_INTERNAL_STORAGE_SPACE
                            : LinkCode.Command.LINK_CMD_EXTERNAL_STORAGE_SPACE;
                    appendMenuToLocalMenuListCache(menuListCmd, formatStorageSpace(result.getData()));
                }).doOnError(throwable -> Logger.e(throwable, "get storage space of [%d] failed", storage));
    }

    /**
     * 获取外部存储卡的状态
     */
    private Observable<LinkResult<Integer>> getStorageState() {
        // Posts the card state instead of setting mStorageState directly, and cardStateObserver
        // then updates the field. LiveData.setValue delivers synchronously only to observers whose
        // owner is active. Otherwise mStorageState changes later, after the next step of the chain
        // has read it.
        return RxLinkSDK.getExternalStorageState()
                .doOnNext(result -> {
                    Logger.d("get storage state result: %s", result);
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    postNewCardState(result.getData());
                }).doOnError(throwable -> Logger.e(throwable, "get storage state fail"));
    }

    /**
     * Writes the version string into the version menu's first option through
     * appendMenuToLocalMenuListCache.
     */
    private Observable<LinkResult<String>> getSystemVersion() {
        return RxLinkSDK.systemVersion()
                .doOnNext(result -> {
                    Logger.d("get system version result: %s", result);
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    appendMenuToLocalMenuListCache(LinkCode.Command.LINK_CMD_VERSION, result.getData());
                }).doOnError(throwable -> Logger.e(throwable, "get system version failed"));
    }

    /**
     * 是否正在录制视频
     */
    private Observable<LinkResult<Integer>> getVideoRecState() {
        // Only data 1 counts as recording. The view is told with the second argument false,
        // whereas doVideoRecAction passes true after a requested change.
        return RxLinkSDK.getVideoRecState()
                .doOnNext(result -> {
                    Logger.d("get video rec state result: %s", result);
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    mIsRecording = result.getData() == 1;
                    getView().onVideoRecStateChanged(mIsRecording, false);
                }).doOnError(throwable -> Logger.e(throwable, "get video rec state failed"));
    }

    /**
     * 进入 Preview 页的初始化
     *
     * @param forceUpdate 外部传入的强制更新菜单列表的标志
     * @param save        是否需要设置传入的工作模式
     * @param saveWorkMode 外部传入保存的工作模式
     */
    private void loadInitializeState(boolean forceUpdate, boolean save, WorkMode saveWorkMode) {
        // Composes one chain in which each step starts, through flatMap, after the previous one
        // emits. It shows the loading view throughout and publishes the cached menu list on both
        // completion and error, so the view always gets a list, even if it is an older one.
        Observable<?> observable;
        //如果是第一次，就尝试拉取视频流
        if (mIsFirstLoad) {
            // The flag flips as soon as the chain is built, so stream URLs are requested on the
            // first call only, whether or not that chain succeeds.
            mIsFirstLoad = false;
            //拉取菜单列表后，获取视频流
            observable = getBaseMenuList(false)
                    .flatMap(result -> getLiveStreamUrl());
        } else {
            observable = getBaseMenuList(forceUpdate);
        }
        //根据保存的 WorkMode 来设置
        if (save && saveWorkMode != null) {
            // Re-applies the remembered mode on the device. On success setWorkMode posts it, and
            // workModeStateObserver reloads stream and resolution. On the first start
            // mCurrentWorkMode is still null unless markCurrentWorkMode ran earlier, so this step
            // is skipped.
            observable = observable.flatMap(result -> setWorkMode(saveWorkMode.getMode()));
        }
        //依次拉取多卡支持、存储卡、录像、电量状态及特殊菜单
        observable.flatMap(result -> getMultipleStorageState())
                .flatMap(result -> getStorageState())
                .flatMap(result -> getVideoRecState())
                .flatMap(result -> getBatteryState())
                .flatMap(result -> appendSpecialMenu(mMenuList))
                .doOnSubscribe(disposable -> getView().toggleLoadingViewState(true))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle()).subscribe(new Consumer<Object>() {
            // Emitted items are ignored; all useful work happens in the doOnNext side effects of
            // each step.
            @Override
            public void accept(Object o) {
            }
        }, throwable -> {
            Logger.e(throwable, "init menu list failed");
            // On error the cached list is still published, possibly holding data from an earlier
            // successful load.
            postNewMenuListState(mMenuList);
        }, () -> postNewMenuListState(mMenuList));
    }

    /**
     * Observers are bound to owner, so LiveData delivers only while the owner is at least started.
     * A value set earlier is delivered again once the owner becomes active.
     */
    private void observePreviewState(LifecycleOwner owner) {
        PreviewLiveDataManager.WorkModeStateLiveData().observe(owner, workModeStateObserver);
        PreviewLiveDataManager.MenuStateLiveData().observe(owner, menuStateObserver);
        PreviewLiveDataManager.CardStateLiveData().observe(owner, cardStateObserver);
        //重置当前页面的状态
        PreviewLiveDataManager.ResetStateLiveData().observe(owner, resetStateObserver);
    }

    /**
     * LiveData.setValue must be called on the main thread, so every path that posts card states
     * has to run there.
     */
    private void postNewCardState(Integer cardState) {
        PreviewLiveDataManager.CardStateLiveData().setValue(cardState);
    }

    private void postNewMenuListState(List<LinkMenu> previewMenuList) {
        PreviewLiveDataManager.MenuListStateLiveData().setValue(previewMenuList);
    }

    private void postNewMenuState(LinkMenu menu) {
        PreviewLiveDataManager.MenuStateLiveData().setValue(menu);
    }

    private void postNewWorkModeState(WorkMode workMode) {
        PreviewLiveDataManager.WorkModeStateLiveData().setValue(workMode);
    }

    /**
     * removeObservers(owner) drops every observer this owner registered on these four LiveData
     * instances.
     */
    private void removeStateObservers(LifecycleOwner owner) {
        PreviewLiveDataManager.WorkModeStateLiveData().removeObservers(owner);
        PreviewLiveDataManager.MenuStateLiveData().removeObservers(owner);
        PreviewLiveDataManager.CardStateLiveData().removeObservers(owner);
        PreviewLiveDataManager.ResetStateLiveData().removeObservers(owner);
    }

    /**
     * Standalone request, with the loading view, to start or stop recording when a device
     * notification asks for it. Errors are logged inside doVideoRecAction.
     */
    private void setRecState(boolean recording) {
        doVideoRecAction(recording)
                .doOnSubscribe(disposable -> getView().toggleLoadingViewState(true))
                .doOnComplete(() -> {
                })
                .doOnError(throwable -> {
                })
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle()).subscribe();
    }

    /**
     * 设置设备的工作模式
     *
     * @param mode 需要设置的工作模式
     */
    private Observable<LinkResult<Integer>> setWorkMode(int mode) {
        //设置成功后更新当前工作模式，失败则恢复为原来的工作模式
        return RxLinkSDK.setWorkMode(mode)
                .doOnNext(result -> {
                    // On success the new mode is posted through updateWorkMode, so
                    // workModeStateObserver refreshes everything. On failure the current mode is
                    // re-posted so observers fall back to it, and a toast is shown.
                    Logger.d("set work mode [%d] result: %s", mode, result);
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    } else {
                        updateWorkMode(mode);
                    }
                }).doOnError(throwable -> {
                    Logger.e(throwable, "set work mode [%d] failed", mode);
                    updateWorkMode(mCurrentWorkMode.getMode());
                    getView().showToast(R.string.file_list_get_device_files_error);
                });
    }

    /**
     * Derives every cached field from a freshly fetched menu list, in order.
     * filterResolutionAndFPS reads mMenuList rather than menuList; getBaseMenuList passes
     * mMenuList itself, so both match.
     */
    private void stateConfig(List<LinkMenu> menuList) {
        configWifiSSIDMenuDisplayName(menuList);
        filterMicState(menuList);
        filterPIPStyleState(menuList);
        filterIRLedState(menuList);
        configLoopRecInterval(MenuUtil.findMenu(menuList, LinkCode.Command.LINK_CMD_VIDEO_LOOP_REC));
        filterResolutionAndFPS();
        filterTimerPhotoState(menuList);
        filterTimeLapseRecState(menuList);
        // Runs last and pushes the available modes to the view once every other field is set.
        configWorkModeList();
    }

    /**
     * Parses the active timer-photo option; without one, configTimerPhoto sets the flag to false.
     */
    private void filterTimerPhotoState(List<LinkMenu> menuList) {
        configTimerPhoto(MenuUtil.findActivatedOption(menuList, LinkCode.Command.LINK_CMD_TIMER_PHOTO));
    }

    /**
     * Takes a photo when the device notification asks for one, showing the loading view during the
     * request.
     */
    private void takePhoto() {
        doTakePhotoAction()
                .doOnSubscribe(disposable -> getView().toggleLoadingViewState(true))
                .doOnComplete(() -> {
                })
                .doOnError(throwable -> {
                })
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle()).subscribe();
    }

    /**
     * Selects the first option named Video for type 1, or Photo for type 0, ignoring case, and
     * posts the menu. If nothing matches, the current active index is posted unchanged.
     */
    private void updateHuntingModeMenuState(int type) {
        LinkMenu menu = MenuUtil.findMenu(mMenuList, LinkCode.Command.LINK_CMD_HUNTING_MODE);
        if (menu == null) {
            return;
        }
        List<LinkMenuOption> options = menu.getOptions();
        if (options == null || options.isEmpty()) {
            return;
        }
        int active = menu.getActive();
        for (int i = 0; i < options.size(); i++) {
            if ("Video".equalsIgnoreCase(options.get(i).getName()) && type == 1
                    || "Photo".equalsIgnoreCase(options.get(i).getName()) && type == 0) {
                active = i;
                break;
            }
        }
        menu.setActive(active);
        postNewMenuState(menu);
    }

    /**
     * 根据 Menu 类型，修改对应 UI 的状态
     *
     * @param cmd   Menu 类型
     * @param value 选中项的名字
     */
    private void updateMenuState(int cmd, String value) {
        //根据 SDK 中获取的 MenuList 中，找到对应 cmd 的 Menu 类型
        LinkMenu menu = MenuUtil.findMenu(mMenuList, cmd);
        //拿出这个 Menu 中的 Options 集合
        List<LinkMenuOption> options = menu.getOptions();
        // Moves the active index to the first option whose name equals value exactly,
        // case-sensitive. If none matches the index stays, and the menu is posted either way so
        // menuStateObserver re-applies it.
        for (int i = 0; i < options.size(); i++) {
            if (value.equals(options.get(i).getName())) {
                //遍历 Options 集合时，如果遍历下标中的值，等于 Menu 的值，那么修改 Menu 对应的开关状态
                menu.setActive(i);
                //一但找到，立即退出遍历的操作
                break;
            }
        }
        //将修改后的状态，再上传到 LiveData 中
        postNewMenuState(menu);
    }

    /**
     * Maps the raw mode number through WorkModeUtil and posts it. mCurrentWorkMode itself changes
     * only when workModeStateObserver runs.
     */
    private void updateWorkMode(int mode) {
        postNewWorkModeState(WorkModeUtil.getWorkMode(mode));
    }

    /**
     * With multi-storage support, the capture or record action runs right after the capability
     * check, and the second step returns empty. Otherwise the card state is fetched first and the
     * action runs only if mStorageState is exactly OK. FULL or any other state ends quietly with
     * no action.
     */
    @Override
    public void captureOrRecord() {
        getMultipleStorageState()
                .flatMap(result -> mIsMultipleStorageSupported ? doDeviceCameraAction() : getStorageState())
                .flatMap(result -> {
                    if (mStorageState != LinkCode.StorageState.LINK_CARD_OK || mIsMultipleStorageSupported) {
                        return Observable.empty();
                    }
                    return doDeviceCameraAction();
                })
                .doOnSubscribe(disposable -> getView().toggleLoadingViewState(true))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle()).subscribe();
    }

    @Override
    public void captureWhenRecording() {
        // Takes a still while recording continues. Success and failure each show their own toast.
        RxLinkSDK.snapshot()
                .doOnSubscribe(disposable -> getView().toggleLoadingViewState(true))
                .doOnNext(result -> {
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    getView().showToast(R.string.preview_tip_capture_ok);
                })
                .doOnError(throwable -> {
                    Logger.e(throwable, "capture when recording failed");
                    getView().showToast(R.string.preview_tip_capture_fail);
                })
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle()).subscribe();
    }

    /**
     * Subscribes itself and posts the mode through updateWorkMode only on success. On failure it
     * re-posts mCurrentWorkMode so observers keep the previous mode; no toast is shown.
     */
    @Override
    public void changeWorkMode(WorkMode workMode, boolean recording) {
        //设置工作模式
        RxLinkSDK.setWorkMode(workMode.getMode())
                .doOnSubscribe(disposable -> getView().toggleLoadingViewState(true))
                .doOnNext(result -> {
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    //更新当前页面的工作模式状态
                    updateWorkMode(workMode.getMode());
                }).doOnError(throwable -> {
            //修改工作模式失败，那么将 WorkMode 恢复为当前的工作模式
            updateWorkMode(mCurrentWorkMode.getMode());
            Logger.e(throwable, "change work mode to [%d] failed", workMode.getMode());
        }).doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle()).subscribe();
    }

    /**
     * Blocks the media page while recording or during timer shooting. Otherwise it fetches
     * capability, then card state, and on completion opens the page when isStorageStateOK accepts
     * the state or multi-storage is supported. REMOVED, BAD and ERROR get a toast, and other
     * states do nothing. No doFinally is used, so the loading view is hidden on completion, on
     * error and on dispose.
     */
    @Override
    public void checkStorageState() {
        if (mIsRecording) {
            getView().showToast(R.string.preview_tip_stop_rec);
            return;
        }
        if (mIsTimerPhoto) {
            getView().showToast(R.string.preview_tip_stop_photo);
            return;
        }
        //先查询是否支持多卡，再查询存储卡状态
        getMultipleStorageState()
                .flatMap(result -> getStorageState())
                .doOnSubscribe(disposable -> getView().toggleLoadingViewState(true))
                .doOnDispose(() -> getView().toggleLoadingViewState(false))
                .doOnComplete(() -> {
                    getView().toggleLoadingViewState(false);
                    if (isStorageStateOK(mStorageState) || mIsMultipleStorageSupported) {
                        getView().goMediaFilePage();
                    } else {
                        switch (mStorageState) {
                            case LinkCode.StorageState.LINK_CARD_REMOVED:
                                getView().showToast(R.string.tip_tf_card_none);
                                break;
                            case LinkCode.StorageState.LINK_CARD_BAD:
                            case LinkCode.StorageState.LINK_CARD_ERROR:
                                getView().showToast(R.string.tip_tf_card_error);
                                break;
                            default:
                                break;
                        }
                    }
                }).doOnError(throwable -> {
            getView().toggleLoadingViewState(false);
            getView().showToast(R.string.file_list_get_device_files_error);
        }).as(bindLifecycle()).subscribe();
    }

    /**
     * Uses the photo resolution when the mode or its parent is 0, and the video resolution when
     * either is 1; any other mode keeps the previous value. The view gets the resolution before
     * configFPS updates the value returned by getFps. mCurrentWorkMode must be set.
     */
    @Override
    public void filterResolutionAndFPS() {
        if (mCurrentWorkMode.getMode() == 0
                || mCurrentWorkMode.getParent() == 0) {
            configResolution(mMenuList, LinkCode.Command.LINK_CMD_PHOTO_RESOLUTION);
        } else if (mCurrentWorkMode.getMode() == 1
                || mCurrentWorkMode.getParent() == 1) {
            configResolution(mMenuList, LinkCode.Command.LINK_CMD_VIDEO_RESOLUTION);
        }
        getView().onResolutionValueChanged(mResolutionValue);
        configFPS();
    }

    @Override
    public DeviceInfo getCurrentDeviceInfo() {
        return mCurrentDeviceInfo;
    }

    @Override
    public WorkMode getCurrentWorkMode() {
        return mCurrentWorkMode;
    }

    @Override
    public int getFps() {
        return mFpsValue;
    }

    /**
     * The int field is returned widened to long: 0 means off and -1 (STATE_UNKNOWN) means not
     * parsed.
     */
    @Override
    public long getLoopRecInterval() {
        return mLoopRecInterval;
    }

    /**
     * Same encoding as the loop interval: 0 for off and -1 when no number could be read.
     */
    @Override
    public long getTimeLapseRecValue() {
        return mTimeLapseRecValue;
    }

    @Override
    public boolean isMultipleStorageSupported() {
        return mIsMultipleStorageSupported;
    }

    @Override
    public boolean isRecording() {
        return mIsRecording;
    }

    @Override
    public boolean isTimerPhoto() {
        return mIsTimerPhoto;
    }

    /**
     * Sets the field directly without posting to LiveData, so no stream reload or view callback
     * follows.
     */
    @Override
    public void markCurrentWorkMode(int mode) {
        mCurrentWorkMode = WorkModeUtil.getWorkMode(mode);
    }

    /**
     * Attaches the LiveData observers that the rest of the presenter relies on for mode, menu,
     * card and reset changes.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
        observePreviewState(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        removeStateObservers(owner);
    }

    /**
     * Runs on every start, asking for a forced menu refresh (ignored on the very first load) and
     * re-applying the remembered work mode.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        super.onStart(owner);
        //初始化状态，如 WorkMode、录像状态
        loadInitializeState(true, true, mCurrentWorkMode);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        super.onStop(owner);
    }

    /**
     * Handles device push notifications. Recording events adjust mIsRecording and the view, card
     * events post card states, mode events switch mode only when different, and several setting
     * changes reload the menu list.
     */
    @Override
    public void processDeviceNotification(int cmd, String msg) {
        Logger.d("receive device notification cmd: %d data: %s", cmd, msg);
        switch (cmd) {
            //设备开始录像
            case LinkCode.NotifyCode.LINK_NOTIFY_REC_STARTED:
                //回到录像模式
                markCurrentWorkMode(WorkModeUtil.RECORDING_MODE.getMode());
                // The mode field is set without a LiveData post. If recording was not yet known, a
                // start request follows so mIsRecording, the stream and the timer update through
                // doVideoRecAction.
                if (!mIsRecording) {
                    // 发起录像
                    setRecState(true);
                }
                break;
            //录像停止
            case LinkCode.NotifyCode.LINK_NOTIFY_REC_STOPPED:
            case LinkCode.NotifyCode.LINK_NOTIFY_REC_UNLOCKED:
                // Stopped and unlocked notices only clear the flag and update the view; no SDK
                // call is made.
                mIsRecording = false;
                getView().onVideoRecStateChanged(mIsRecording, false);
                break;
            //录像保护
            case LinkCode.NotifyCode.LINK_NOTIFY_REC_LOCKED:
                getView().showToast(R.string.preview_tip_lock);
                break;
            case LinkCode.NotifyCode.LINK_NOTIFY_REC_TIME_RESET:
                // Resets the view's recording timer to zero without contacting the device.
                getView().onRecTimeChanged(0);
                break;
            case LinkCode.NotifyCode.LINK_NOTIFY_DO_CAPTURE:
                takePhoto();
                break;
            case LinkCode.NotifyCode.LINK_NOTIFY_MIC_ON:
            case LinkCode.NotifyCode.LINK_NOTIFY_MIC_OFF:
                // A mic change re-fetches the menu list so the toggle reflects the device; the
                // parking guard and IR LED notices below do the same.
                reloadState(false);
                break;
            case LinkCode.NotifyCode.LINK_NOTIFY_MOVIE_WR_ERROR:
                // Write errors, card removal, slow cards and full cards all end recording in the
                // app and post a card state. cardStateObserver reloads the stream if the stored
                // state was OK.
                postNewCardState(LinkCode.StorageState.LINK_CARD_ERROR);
                mIsRecording = false;
                getView().onVideoRecStateChanged(mIsRecording, false);
                break;
            //SD 卡已经插入
            case LinkCode.NotifyCode.LINK_NOTIFY_CARD_INSERT:
                getView().showToast(R.string.tip_tf_card_inserted);
                postNewCardState(LinkCode.StorageState.LINK_CARD_OK);
                break;
            case LinkCode.NotifyCode.LINK_NOTIFY_CARD_REMOVE:
                postNewCardState(LinkCode.StorageState.LINK_CARD_REMOVED);
                mIsRecording = false;
                getView().onVideoRecStateChanged(mIsRecording, false);
                break;
            //SD 卡写入太慢
            case LinkCode.NotifyCode.LINK_NOTIFY_CARD_SLOW:
                getView().showToast(R.string.preview_tip_tf_card_slow);
                postNewCardState(LinkCode.StorageState.LINK_CARD_ERROR);
                mIsRecording = false;
                getView().onVideoRecStateChanged(mIsRecording, false);
                break;
            case LinkCode.NotifyCode.LINK_NOTIFY_CARD_FULL:
                postNewCardState(LinkCode.StorageState.LINK_CARD_FULL);
                mIsRecording = false;
                getView().onVideoRecStateChanged(mIsRecording, false);
                break;
            case LinkCode.NotifyCode.LINK_NOTIFY_PIP_STYLE_CHANGED:
                // Reloads without forcing and without re-applying a mode. The stream reload runs
                // immediately on the current cached URL rather than waiting for the reload chain.
                loadInitializeState(false, false, null);
                reloadLiveStream();
                break;
            case LinkCode.NotifyCode.LINK_NOTIFY_PARKING_GUARD_ON:
            case LinkCode.NotifyCode.LINK_NOTIFY_PARKING_GUARD_OFF:
                reloadState(false);
                break;
            case LinkCode.NotifyCode.LINK_NOTIFY_VIDEO_MODE: {
                // Both mode checks compare references with the WorkModeUtil constants and call
                // changeWorkMode only when the current object differs.
                if (mCurrentWorkMode != WorkModeUtil.RECORDING_MODE) {
                    changeWorkMode(WorkModeUtil.RECORDING_MODE, false);
                }
                break;
            }
            case LinkCode.NotifyCode.LINK_NOTIFY_PHOTO_MODE: {
                if (mCurrentWorkMode != WorkModeUtil.PHOTO_MODE) {
                    changeWorkMode(WorkModeUtil.PHOTO_MODE, false);
                }
                break;
            }
            //WiFi 断开，提示后继续按设备断开处理
            case LinkCode.NotifyCode.LINK_NOTIFY_WIFI_DISCONNECT:
                getView().showToast(R.string.wifi_disconnected);
            //设备连接断开
            case LinkCode.NotifyCode.LINK_NOTIFY_NEW_USER:
            case LinkCode.NotifyCode.LINK_NOTIFY_POWER_OFF:
                getView().onDeviceDisconnected();
                break;
            case LinkCode.NotifyCode.LINK_NOTIFY_BATTERY_CHANGE:
                // msg is not parsed; any battery-change notice is shown as low battery.
                getView().onBatteryStateChanged(LinkCode.BatteryState.LINK_BATTERY_LOW);
                break;
            case LinkCode.NotifyCode.LINK_NOTIFY_SYSTEM_RESET:
                // A device reset reloads everything except stream URLs and the work mode, because
                // save is false.
                loadInitializeState(false, false, null);
                break;
            case LinkCode.NotifyCode.LINK_NOTIFY_CAPTURE_SUCCESS: {
                //拍摄完成，给一个界面的提示
                getView().showToast(R.string.preview_tip_capture_ok);
                break;
            }
            case LinkCode.NotifyCode.LINK_NOTIFY_IR_LED_OFF:
            case LinkCode.NotifyCode.LINK_NOTIFY_IR_LED_ON:
                reloadState(false);
                break;
            default:
                break;
        }
    }

    /**
     * Looks the URL up by parent mode when there is one (parent not -1), otherwise by the mode
     * itself; a mode with parent 1 uses the URL stored under 1. A missing entry passes null to the
     * view.
     */
    @Override
    public void reloadLiveStream() {
        //没有父模式时取 mode，否则取父模式 parent
        String url = mLiveStreamUrlMap.get(mCurrentWorkMode.getParent() == STATE_UNKNOWN ? mCurrentWorkMode.getMode() : mCurrentWorkMode.getParent());
        getView().onLiveStreamNeedReload(url);
    }

    /**
     * 重新刷新一次页面的状态
     */
    public void reloadState(boolean forceUpdate) {
        // Lighter refresh than loadInitializeState, fetching only the menu list and the special
        // menu entries. The cached list is published on both success and error.
        getBaseMenuList(forceUpdate)
                .flatMap(menuList -> appendSpecialMenu(mMenuList))
                .doOnSubscribe(disposable -> getView().toggleLoadingViewState(true))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle()).subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
            }
        }, throwable -> {
            Logger.e(throwable, "refresh menu list failed");
            postNewMenuListState(mMenuList);
        }, () -> postNewMenuListState(mMenuList));
    }

    @Override
    public void saveDevice(DeviceInfo deviceInfo) {
        // Remembers the device so later SSID and password menu changes can update its saved
        // record.
        mCurrentDeviceInfo = deviceInfo;
        DeviceManager.addNewDevice(deviceInfo);
    }

    @Override
    public void setIRLedState() {
        // Sends the opposite of the cached state. Only after success is the flag flipped and the
        // cached menu updated. "ON" and "OFF" must match option names exactly for updateMenuState
        // to move the index.
        final String value = mIsIRLedEnabled ? "OFF" : "ON";
        RxLinkSDK.setMenuState(LinkCode.Command.LINK_CMD_PIR_IR_LED, value)
                .doOnSubscribe(disposable -> getView().toggleLoadingViewState(true))
                .doOnNext(result -> {
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    mIsIRLedEnabled = !mIsIRLedEnabled;
                    updateMenuState(LinkCode.Command.LINK_CMD_PIR_IR_LED, value);
                }).doOnError(throwable -> Logger.e(throwable, "set ir led [%s] failed", value))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle()).subscribe();
    }

    @Override
    public void setMicState() {
        // Same toggle rule as the IR LED: request the opposite value, and flip mIsMicEnabled and
        // the cached menu only after the device accepts it.
        final String value = mIsMicEnabled ? "OFF" : "ON";
        RxLinkSDK.setMenuState(LinkCode.Command.LINK_CMD_MIC, value)
                .doOnSubscribe(disposable -> getView().toggleLoadingViewState(true))
                .doOnNext(result -> {
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    mIsMicEnabled = !mIsMicEnabled;
                    updateMenuState(LinkCode.Command.LINK_CMD_MIC, value);
                }).doOnError(throwable -> Logger.e(throwable, "set mic state [%s] failed", value))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle()).subscribe();
    }

    @Override
    public void setPIPStyleState() {
        //先找到 PIP 的 Menu 类型
        LinkMenu menu = MenuUtil.findMenu(mMenuList, LinkCode.Command.LINK_CMD_PIP_MULTIPLE_LENS);
        //当前选择的下标
        int activeIndex = menu.getActive();
        // Cycles forward and wraps from the last option to the first. With 3 options, active 2
        // becomes 0 and active 0 becomes 1. The PIP menu must exist in the cache with options.
        if (activeIndex >= menu.getOptions().size() - 1) {
            //如果已经是最后一个选项，那么下标回到初始位置
            activeIndex = 0;
        } else {
            //如果选择下标还在合理范围内，那么就选择下一个位置
            activeIndex++;
        }
        //拿到下一个位置的名字，后面再拿给 SDK 接口
        final String nextMenuPIPStyle = menu.getOptions().get(activeIndex).getName();
        //发送 SDK 接口，成功后，找到 Menu 中对应的 PIP 类型，将状态改为刚才发送的值
        RxLinkSDK.setMenuState(menu.getCmd(), nextMenuPIPStyle)
                .doOnSubscribe(disposable -> getView().toggleLoadingViewState(true))
                .doOnNext(result -> {
                    if (LinkSDKUtil.hasError(result)) {
                        LinkSDKUtil.throwException(result);
                    }
                    // The cached menu changes only after the device accepts the value, then the
                    // stream is reloaded for the new layout.
                    updateMenuState(LinkCode.Command.LINK_CMD_PIP_MULTIPLE_LENS, nextMenuPIPStyle);
                    reloadLiveStream();
                }).doOnError(throwable -> Logger.e(throwable, "set pip style [%s] failed", nextMenuPIPStyle))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle()).subscribe();
    }

    /**
     * Treats FULL, READ_ONLY and LOCKED as usable, which is enough for browsing media in
     * checkStorageState. captureOrRecord instead requires exactly OK.
     */
    public boolean isStorageStateOK(int storageState) {
        return storageState == LinkCode.StorageState.LINK_CARD_OK
                || storageState == LinkCode.StorageState.LINK_CARD_FULL
                || storageState == LinkCode.StorageState.LINK_CARD_READ_ONLY
                || storageState == LinkCode.StorageState.LINK_CARD_LOCKED;
    }
}
