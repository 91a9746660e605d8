/*
 * Turns the camera menu list and work mode published through PreviewLiveDataManager into grouped
 * rows for an expandable list, and sends the user's menu edits to the camera through RxLinkSDK.
 * Incoming menus are filtered, cached in mMenuListFromSDK, then sorted by their order value into
 * four child lists, and the group items for those lists are added to the adapter list according to
 * the work mode. Each setter shows a loading view and calls the SDK. On success it edits the
 * matching cached LinkMenu option, posts a menu-state or reset signal and toasts the result.
 * onCreate registers the observers and builds the group items, and onResume refreshes the storage
 * space rows.
 */
package com.pelveren.lercenker.main.presenter;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.pelveren.android.base.logger.Logger;
import com.pelveren.android.common.mvp.AbsPresenter;
import com.pelveren.lercenker.R;
import com.pelveren.lercenker.adapter.ExpandableBaseAdapter;
import com.pelveren.lercenker.common.entity.MenuChild;
import com.pelveren.lercenker.common.entity.MenuGroup;
import com.pelveren.lercenker.common.entity.WorkMode;
import com.pelveren.lercenker.common.util.LinkSDKUtil;
import com.pelveren.lercenker.common.util.MenuUtil;
import com.pelveren.lercenker.main.contract.Menu;
import com.pelveren.lercenker.main.livedata.PreviewLiveDataManager;
import com.pelveren.lercenker.model.RxLinkSDK;
import com.pelveren.open.link.LinkCode;
import com.pelveren.open.link.LinkMenu;
import com.pelveren.open.link.LinkMenuOption;
import com.pelveren.open.link.LinkResult;
import com.pelveren.open.link.LinkSpace;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Keeps one cached menu list as the single source for remapping, and changes the LinkMenu objects
 * in it in place, so a remap or a row refresh shows the latest edits.
 */
public class MenuPresenter extends AbsPresenter<Menu.View> implements Menu.Presenter {

    /**
     * Filtered copy of the last non-empty menu list from MenuListStateLiveData. It holds the same
     * LinkMenu objects as that list, so the update helpers change what every holder of those
     * objects sees.
     */
    private final List<LinkMenu> mMenuListFromSDK = new ArrayList<>();

    /**
     * The four child lists are created once and then cleared and refilled on each remap. They are
     * the same list objects that initAdapterItem hands to the group items, so they must not be
     * reassigned.
     */
    private final List<MenuChild> mChildMenuListOfVideo = new ArrayList<>();
    private final List<MenuChild> mChildMenuListOfPhoto = new ArrayList<>();
    private final List<MenuChild> mChildMenuListOfIQ = new ArrayList<>();
    private final List<MenuChild> mChildMenuListOfDevice = new ArrayList<>();

    /**
     * Built once in initAdapterItem and null before it runs; a remap adds these same instances to
     * mMenuListForAdapter.
     */
    private ExpandableBaseAdapter.ItemData<MenuGroup, MenuChild> mVideoItem = null,
            mPhotoItem = null, mIQItem = null, mDeviceItem = null;

    /**
     * The one list object handed to the view on every remap. It is cleared and refilled rather
     * than replaced, so the view receives the same reference each time.
     */
    private final List<ExpandableBaseAdapter.ItemData<MenuGroup, MenuChild>> mMenuListForAdapter = new ArrayList<>();

    /**
     * Null until WorkModeStateLiveData delivers a value. The remap reads its mode to decide
     * whether the video and photo groups are shown.
     */
    private WorkMode mCurrentWorkMode = null;

    public MenuPresenter(Menu.View view) {
        super(view);
    }

    private ExpandableBaseAdapter.ItemData<MenuGroup, MenuChild> buildAdapterListItem(String groupName, MenuGroup.GroupType groupType,
                                                                                      List<MenuChild> childList) {
        MenuGroup menuGroup = buildMenuGroup(groupName, groupType);
        return new ExpandableBaseAdapter.ItemData<>(menuGroup, childList);
    }

    private MenuGroup buildMenuGroup(String groupName, MenuGroup.GroupType groupType) {
        return new MenuGroup(groupName, groupType);
    }

    /**
     * Picks the largest unit the value reaches, using 1024 steps, and prints two decimals in the
     * default locale. For example, 1536 gives "1.50KB" and 3221225472 gives "3.00G". Values below
     * 1024, including negatives, fall through to the "B" branch.
     */
    private String formatSpaceNum(long number) {
        if (number >= (1024 * 1024 * 1024)) {
            return String.format(Locale.getDefault(), "%.2fG", number / 1024f / 1024f / 1024f);
        } else if (number >= (1024 * 1024)) {
            return String.format(Locale.getDefault(), "%.2fM", number / 1024f / 1024f);
        } else if (number >= 1024) {
            return String.format(Locale.getDefault(), "%.2fKB", number / 1024f);
        } else {
            return String.format(Locale.getDefault(), "%.2fB", number * 1.0f);
        }
    }

    /**
     * Renders free/total space. With free 2048 and total 1048576 the result is "2.00KB/1.00M".
     * With free 0 and total 2048 it is "0B/2.00KB". A null space, or zero free and zero total,
     * gives "0B". A positive free value with no total gives the free value alone.
     */
    private String formatStorageSpace(LinkSpace linkSpace) {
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
                return String.format(Locale.getDefault(), "%s/%s", formatSpaceNum(linkSpace.getFree()),
                        formatSpaceNum(linkSpace.getTotal()));
            } else {
                return String.format(Locale.getDefault(), "%s", formatSpaceNum(linkSpace.getFree()));
            }
        }
    }

    /**
     * The view must be a Fragment for this cast to work, and the Fragment must be attached,
     * because Fragment.getContext returns null otherwise.
     */
    private Context getContext() {
        return ((Fragment) getView()).getContext();
    }

    /**
     * 处理菜单列表变化。
     */
    private final Observer<List<LinkMenu>> menuListStateObserver = (linkMenuList) -> {
        // A null or empty delivery is ignored, so the menus already cached stay on screen.
        if (linkMenuList != null && !linkMenuList.isEmpty()) {
            // 移除其中不需要展示于 UI 上的菜单项。
            ListIterator<LinkMenu> linkMenuListListIterator = linkMenuList.listIterator();
            while (linkMenuListListIterator.hasNext()) {
                LinkMenu linkMenu = linkMenuListListIterator.next();
                // The matching entries are removed from the delivered list itself through its
                // iterator, so the list held by the LiveData is shortened too.
                if (linkMenu.getCmd() == LinkCode.Command.LINK_CMD_CAMERA_PASSWORD_SWITCH
                        || linkMenu.getCmd() == LinkCode.Command.LINK_CMD_CAMERA_PASSWORD
                        || linkMenu.getCmd() == LinkCode.Command.LINK_CMD_TEMPERATURE_FORMAT
                        || linkMenu.getCmd() == LinkCode.Command.LINK_CMD_SIDE_PIR
                        || linkMenu.getCmd() == LinkCode.Command.LINK_CMD_WIFI_LED) {
                    linkMenuListListIterator.remove();
                }
            }
            // The list is cleared and then filled, never merged, so menus dropped by the SDK
            // disappear from the cache.
            mMenuListFromSDK.clear();
            mMenuListFromSDK.addAll(linkMenuList);
            mapMenuListFormatFromSDKToAdapter(mMenuListFromSDK);
        }
    };

    /**
     * 处理当前工作模式变化。
     */
    private final Observer<WorkMode> workModeStateObserver = (workMode) -> {
        // The mode is stored before remapping because the remap decides which groups are visible
        // from it. If no menus are cached yet, the remap returns at once.
        mCurrentWorkMode = workMode;
        mapMenuListFormatFromSDKToAdapter(mMenuListFromSDK);
    };

    /**
     * Forwards changes to single menus, including the null that means "refresh without a specific
     * menu", straight to the view.
     */
    private final Observer<LinkMenu> menuStateObserver = (linkMenu) -> {
        getView().onMenuStateChanged(linkMenu);
    };

    private final Observer<Integer> cardStateObserver = (cardState) -> {
        // Only the card-removed state is handled; every other card state is ignored here.
        if (cardState == LinkCode.StorageState.LINK_CARD_REMOVED) {
            // A space with zero free and zero total formats to "0B", which blanks the external
            // storage row.
            LinkSpace linkSpace = new LinkSpace();
            linkSpace.setFree(0L);
            linkSpace.setTotal(0L);
            updateMenuWithOneOption(LinkCode.Command.LINK_CMD_EXTERNAL_STORAGE_SPACE, formatStorageSpace(linkSpace),
                    mMenuListFromSDK);
            // The view is told directly instead of through postNewMenuState, so this card-state
            // path does not echo back into MenuStateLiveData.
            getView().onMenuStateChanged(null);
        }
    };

    /**
     * Shared pipeline for reading one storage type: it checks the result, rewrites the matching
     * space row's single option and asks the view to refresh. Callers add the loading view
     * handling and the subscription.
     */
    private Observable<LinkResult<LinkSpace>> getStorageSpaceInternal(int memory) {
        return RxLinkSDK.getStorageSpace(memory)
                .doOnNext((linkSpaceResult) -> {
                    // Throwing here turns an SDK error result into an Rx error, so the row is not
                    // updated and the doOnError log runs.
                    if (LinkSDKUtil.hasError(linkSpaceResult)) {
                        LinkSDKUtil.throwException(linkSpaceResult);
                    }
                    // 存储类型 0 对应菜单 4008，其余对应 4009
                    updateMenuWithOneOption(memory == LinkCode.StorageType.LINK_STORAGE_INTERNAL
                                    ? LinkCode.Command.LINK_CMD_INTERNAL_STORAGE_SPACE
                                    : LinkCode.Command.LINK_CMD_EXTERNAL_STORAGE_SPACE,
                            formatStorageSpace(linkSpaceResult.getData()), mMenuListFromSDK);
                    // Null asks the view to refresh rows without naming a menu. The space menu
                    // object is not passed on.
                    postNewMenuState(null);
                })
                .doOnError((throwable -> {
                    // Only logs; the error still travels downstream, and in a concat it stops any
                    // later space reads.
                    Logger.e(throwable, "get storage space of type [%d] failed", memory);
                }));
    }

    /**
     * Group titles come from string resources, so this needs the attached Fragment's context.
     * onCreate calls it after registering observers. The LiveData values arrive only once the
     * owner is started, so the items exist before any remap uses them.
     */
    private void initAdapterItem() {
        mVideoItem = buildAdapterListItem(
                getContext().getString(R.string.unifiedlink_command_group_video),
                MenuGroup.GroupType.VIDEO, mChildMenuListOfVideo);

        mPhotoItem = buildAdapterListItem(
                getContext().getString(R.string.unifiedlink_command_group_photo),
                MenuGroup.GroupType.PHOTO, mChildMenuListOfPhoto);

        mIQItem = buildAdapterListItem(
                getContext().getString(R.string.unifiedlink_command_group_quality),
                MenuGroup.GroupType.IQ, mChildMenuListOfIQ);

        mDeviceItem = buildAdapterListItem(
                getContext().getString(R.string.unifiedlink_command_group_device),
                MenuGroup.GroupType.DEVICE, mChildMenuListOfDevice);
    }

    // 这些菜单的修改会影响其他菜单，需要整体复位刷新
    private boolean isMenuRelationToOther(LinkMenu linkMenu) {
        // A null menu counts as unrelated, so setMenuState would take the single-menu update path.
        if (linkMenu == null) {
            return false;
        }
        int cmd = linkMenu.getCmd();
        return cmd == LinkCode.Command.LINK_CMD_PIR_MONITORING_PERIOD
                || cmd == LinkCode.Command.LINK_CMD_PIR_TIMELAPSE
                || cmd == LinkCode.Command.LINK_CMD_CAMERA_NAME_SWITCH
                || cmd == LinkCode.Command.LINK_CMD_CAMERA_PASSWORD_SWITCH;
    }

    /**
     * Changes the first option of a single-option menu and makes it the active one. It returns the
     * changed menu, or null when the command is not cached or has no options. On null, callers
     * still post their state and show the success toast.
     */
    private LinkMenu updateMenuWithOneOption(int command, String newName, List<LinkMenu> linkMenuList) {
        LinkMenu updatedMenu = MenuUtil.findMenu(linkMenuList, command);
        if (updatedMenu == null || updatedMenu.getOptions() == null || updatedMenu.getOptions().isEmpty()) {
            return null;
        }
        // Only index 0 is written; any further options of the menu are left as they were.
        LinkMenuOption updatedLinkMenuOption = updatedMenu.getOptions().get(0);
        updatedLinkMenuOption.setName(newName);

        // Index 0 is selected because the new value was just written into option 0.
        updatedMenu.setActive(0);
        // 1034 uses the same menu_input_second format that mapMenuListFormatFromSDKToAdapter
        // applies, so the text looks the same after an edit and after a full remap. 4013 appends
        // the option's extra, if any, as "name-extra".
        if (updatedMenu.getCmd() == LinkCode.Command.LINK_CMD_VIDEO_LENGTH) {
            updatedLinkMenuOption.setDisplay(String.format(getContext().getString(R.string.menu_input_second), newName));
        } else if (updatedMenu.getCmd() == LinkCode.Command.LINK_CMD_WIFI_SSID) {
            if (!TextUtils.isEmpty(updatedLinkMenuOption.getExtra())) {
                updatedLinkMenuOption.setDisplay(updatedLinkMenuOption.getName() + "-" + updatedLinkMenuOption.getExtra());
            } else {
                updatedLinkMenuOption.setDisplay(updatedLinkMenuOption.getName());
            }
        } else {
            updatedLinkMenuOption.setDisplay(updatedLinkMenuOption.getName());
        }
        return updatedMenu;
    }

    /**
     * Rewrites one chosen option of a multi-option menu, such as one monitoring time segment,
     * setting its name and display to the same text. The active selection is not changed.
     */
    private LinkMenu updateSpecialMenuOption(int command, int optionIndex, String newName, List<LinkMenu> linkMenuList) {
        LinkMenu updatedMenu = MenuUtil.findMenu(linkMenuList, command);
        if (updatedMenu == null || updatedMenu.getOptions() == null || updatedMenu.getOptions().isEmpty()) {
            return null;
        }
        // The option index comes from the caller. The SDK menu list, not this method, decides
        // which indexes exist.
        LinkMenuOption updatedLinkMenuOption = updatedMenu.getOptions().get(optionIndex);
        if (updatedLinkMenuOption == null) {
            return null;
        }
        updatedLinkMenuOption.setName(newName);
        updatedLinkMenuOption.setDisplay(newName);
        return updatedMenu;
    }

    /**
     * Splits a second count into fields and prints them two digits wide. For 3725 seconds, "HM"
     * gives "01:02", "MS" gives "02:05" with the hour dropped, and any other format, including
     * null, gives "01:02:05".
     */
    private String stringForTime(long secondNum, String timeFormat) {
        StringBuilder stringBuilder = new StringBuilder();
        Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
        // Minutes wrap at 60 while hours do not, so 90000 seconds in the default format gives
        // "25:00:00".
        long seconds = secondNum % 60;
        long minutes = (secondNum / 60) % 60;
        long hours = secondNum / 3600;
        stringBuilder.setLength(0);
        if ("HM".equals(timeFormat)) {
            return formatter.format("%02d:%02d",
                    hours, minutes).toString();
        } else if ("MS".equals(timeFormat)) {
            return formatter.format("%02d:%02d",
                    minutes, seconds).toString();
        } else {
            return formatter.format("%02d:%02d:%02d",
                    hours, minutes, seconds).toString();
        }
    }

    /**
     * Rebuilds the adapter list from the cached menus: it sorts them into child lists by order
     * range, adjusts their display flags and text, adds the group items whose lists are non-empty
     * and gives the result to the view.
     */
    private void mapMenuListFormatFromSDKToAdapter(List<LinkMenu> linkMenuList) {
        // An empty list returns before anything is cleared, so the view keeps whatever it showed
        // last.
        if (linkMenuList.isEmpty()) {
            return;
        }
        // 清空适配器列表
        mMenuListForAdapter.clear();

        // 显示菜单
        mChildMenuListOfVideo.clear();
        // The child lists are cleared and refilled while the group items already hold them, so the
        // groups update without being rebuilt.
        mChildMenuListOfPhoto.clear();
        mChildMenuListOfIQ.clear();
        mChildMenuListOfDevice.clear();
        // Each pass makes a new MenuChild, so the row flags set below start from MenuChild's
        // defaults on every remap.
        for (LinkMenu linkMenu : linkMenuList) {
            MenuChild menuChild = new MenuChild();
            menuChild.setMenu(linkMenu);
            // The ranges are exclusive, so a menu whose order is exactly 100, 200, 300, 400, 500
            // or higher lands in no group and is not shown. For example, order 150 goes to video
            // and order 401 goes to device.
            if (100 < linkMenu.getOrder() && linkMenu.getOrder() < 200) {
                mChildMenuListOfVideo.add(menuChild);
                // The same second-based display text is applied that updateMenuWithOneOption uses
                // after an edit, so a remap does not undo the edited text.
                if (linkMenu.getCmd() == LinkCode.Command.LINK_CMD_VIDEO_LENGTH) {
                    linkMenu.getOptions().get(0).setDisplay(String.format(getContext().
                            getString(R.string.menu_input_second), linkMenu.getOptions().get(0).getName()));
                }
            } else if (200 < linkMenu.getOrder() && linkMenu.getOrder() < 300) {
                mChildMenuListOfPhoto.add(menuChild);
            } else if (300 < linkMenu.getOrder() && linkMenu.getOrder() < 400) {
                mChildMenuListOfIQ.add(menuChild);
            } else if (400 < linkMenu.getOrder() && linkMenu.getOrder() < 500) {
                mChildMenuListOfDevice.add(menuChild);
                // WiFi name and password rows keep being clickable but lose the right-hand tag.
                if (linkMenu.getCmd() == LinkCode.Command.LINK_CMD_WIFI_SSID
                        || linkMenu.getCmd() == LinkCode.Command.LINK_CMD_WIFI_PASSWORD) {
                    menuChild.setHasRightTag(false);
                }
                // Space and version rows only show values, so they cannot be clicked and have no
                // tag.
                if (linkMenu.getCmd() == LinkCode.Command.LINK_CMD_INTERNAL_STORAGE_SPACE
                        || linkMenu.getCmd() == LinkCode.Command.LINK_CMD_EXTERNAL_STORAGE_SPACE
                        || linkMenu.getCmd() == LinkCode.Command.LINK_CMD_VERSION) {
                    menuChild.setCanClick(false);//不可点击
                    menuChild.setHasRightTag(false);//无右侧箭头
                }
            }
        }

        // The video and photo groups also depend on the current mode value, while the quality and
        // device groups are shown whenever they have children. Group order on screen is fixed:
        // video, photo, quality, device.
        if (mChildMenuListOfVideo.size() > 0
                && (mCurrentWorkMode.getMode() == 1 || mCurrentWorkMode.getMode() == 1015)) {
            mMenuListForAdapter.add(mVideoItem);
        }
        if (mChildMenuListOfPhoto.size() > 0
                && (mCurrentWorkMode.getMode() == 0 || mCurrentWorkMode.getMode() == 2001)) {
            mMenuListForAdapter.add(mPhotoItem);
        }
        if (mChildMenuListOfIQ.size() > 0) {
            mMenuListForAdapter.add(mIQItem);
        }
        if (mChildMenuListOfDevice.size() > 0) {
            mMenuListForAdapter.add(mDeviceItem);
        }
        // Called on every remap, even when every group turned out empty.
        getView().onMenuListChanged(mMenuListForAdapter);
    }

    private void observePreviewState(LifecycleOwner owner) {
        // The work mode first: on a later visit both hand over their last values as the drawer
        // starts, in this order, and mapping the list reads the mode.
        PreviewLiveDataManager.WorkModeStateLiveData().observe(owner, workModeStateObserver);
        PreviewLiveDataManager.MenuListStateLiveData().observe(owner, menuListStateObserver);

        // These two observers only forward or react to single changes, so their order relative to
        // the others does not matter.
        PreviewLiveDataManager.MenuStateLiveData().observe(owner, menuStateObserver);
        PreviewLiveDataManager.CardStateLiveData().observe(owner, cardStateObserver);
    }

    /**
     * Posting card removal drives cardStateObserver, which blanks the external space row.
     */
    private void postNewCardState(Integer cardState) {
        PreviewLiveDataManager.CardStateLiveData().setValue(cardState);
    }

    /**
     * 发送新的菜单选项参数更改提醒
     *
     * @param menu 改变了的菜单;(可为null)
     */
    private void postNewMenuState(LinkMenu menu) {
        // LiveData.setValue must run on the main thread, so this has to be called from it.
        PreviewLiveDataManager.MenuStateLiveData().setValue(menu);
    }

    /**
     * 发送新的复位提醒
     */
    private void postNewResetState() {
        // The value is always 1. LiveData sends every setValue to its observers even when the
        // value is unchanged, so each call still acts as a new reset signal.
        PreviewLiveDataManager.ResetStateLiveData().setValue(1);
    }

    /**
     * Queues a space read for each storage menu found in the cache, stopping the scan once two
     * reads are queued. The reads then run one after another.
     */
    private void refreshAllStorageSpace() {
        List<Observable<LinkResult<LinkSpace>>> observablesOfSpace = new ArrayList<>();
        for (LinkMenu linkMenu : mMenuListFromSDK) {
            // At most two storage rows exist, internal and external, so scanning stops once both
            // reads are queued.
            if (observablesOfSpace.size() >= 2) {
                break;
            }
            switch (linkMenu.getCmd()) {
                case LinkCode.Command.LINK_CMD_INTERNAL_STORAGE_SPACE:
                    observablesOfSpace.add(getStorageSpaceInternal(LinkCode.StorageType.LINK_STORAGE_INTERNAL));
                    break;
                case LinkCode.Command.LINK_CMD_EXTERNAL_STORAGE_SPACE:
                    observablesOfSpace.add(getStorageSpaceInternal(LinkCode.StorageType.LINK_STORAGE_EXTERNAL));
                    break;
            }
        }
        // concat runs the reads in order, and an error in the first one skips the second. If no
        // storage menu is cached, the list is empty, the stream completes at once and the loading
        // view simply flashes.
        Observable.concat(observablesOfSpace)
                .doOnSubscribe((disposable -> {
                    getView().toggleLoadingViewState(true);
                }))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle())
                .subscribe();
    }

    /**
     * Clears all four observers this presenter registered for the given owner.
     */
    private void removeStateObservers(LifecycleOwner owner) {
        PreviewLiveDataManager.MenuListStateLiveData().removeObservers(owner);
        PreviewLiveDataManager.WorkModeStateLiveData().removeObservers(owner);

        PreviewLiveDataManager.MenuStateLiveData().removeObservers(owner);
        PreviewLiveDataManager.CardStateLiveData().removeObservers(owner);
    }

    @Override
    public void formatStorage(int memory) {
        // The external card state is checked first for any memory value, so formatting is refused
        // whenever no card is present.
        RxLinkSDK.getExternalStorageState()
                .doOnSubscribe(disposable -> getView().toggleLoadingViewState(true))
                .flatMap((linkExternalStorageStateResult -> {
                    // Each failure branch shows its own toast and then returns an error, which
                    // ends the chain so that only doFinally runs.
                    if (LinkSDKUtil.hasError(linkExternalStorageStateResult)) {
                        getView().showToast(R.string.file_list_get_device_files_error);
                        return LinkSDKUtil.throwError(linkExternalStorageStateResult);
                    }
                    // Posting card removal also blanks the external space row through
                    // cardStateObserver.
                    if (linkExternalStorageStateResult.getData() == LinkCode.StorageState.LINK_CARD_REMOVED) {//无卡
                        postNewCardState(LinkCode.StorageState.LINK_CARD_REMOVED);
                        getView().showToast(R.string.tip_tf_card_none);
                        return LinkSDKUtil.throwError(linkExternalStorageStateResult);
                    }
                    // Only reached when the state read succeeded and a card is present.
                    return RxLinkSDK.storageFormat(memory);
                }))
                .flatMap((linkResult) -> {
                    // Code 0 means the call itself went through, and the data carries the format
                    // outcome. Only LINK_STATE_OK goes on to reread the space for this memory
                    // type.
                    if (linkResult.getCode() == 0) {
                        if (linkResult.getData() == LinkCode.StateCode.LINK_STATE_OK) {
                            getView().showToast(R.string.setting_success);
                            return getStorageSpaceInternal(memory);
                        } else if (linkResult.getData() == LinkCode.StateCode.LINK_STATE_STORAGE_NONE) {
                            // Storage missing during the format is handled like a removed card:
                            // the external row is blanked and the no-card toast is shown.
                            postNewCardState(LinkCode.StorageState.LINK_CARD_REMOVED);
                            getView().showToast(R.string.tip_tf_card_none);
                        } else {
                            getView().showToast(R.string.setting_fail);
                        }
                    } else {
                        getView().showToast(R.string.setting_fail);
                    }
                    // Every path other than OK ends here, so success toasts and space refresh
                    // happen only for a confirmed format.
                    return LinkSDKUtil.throwError(linkResult);
                })
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle())
                .subscribe();
    }

    @Override
    public void getStorageSpace(int memory) {
        // Public wrapper around getStorageSpaceInternal that adds the loading view and a
        // subscription bound to the presenter's lifecycle.
        getStorageSpaceInternal(memory)
                .doOnSubscribe((disposable -> {
                    getView().toggleLoadingViewState(true);
                }))
                .doFinally(() -> {
                    getView().toggleLoadingViewState(false);
                })
                .as(bindLifecycle())
                .subscribe();
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
        // Observers are registered before the group items are built. This is safe because LiveData
        // only delivers to an owner that is at least started.
        observePreviewState(owner);

        // Must run before the first remap, which adds these items to the adapter list.
        initAdapterItem();
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        // Detaches the state observers registered in onCreate for this owner.
        removeStateObservers(owner);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        // The refresh reads the cached menus, so before the first menu list arrives it sends no
        // requests.
        super.onResume(owner);
        // 每次回到此页面，都需要刷新 TF 卡和内存存储空间显示。
        refreshAllStorageSpace();
    }

    @Override
    public void setCameraName(String newName) {
        // Each setter follows one pattern: show loading, call the SDK, turn an error result into
        // an exception, update the cache and post, toast, log on error and always hide loading.
        RxLinkSDK.setCameraName(newName)
                .doOnSubscribe((disposable) -> getView().toggleLoadingViewState(true))
                .doOnNext((linkResult -> {
                    if (LinkSDKUtil.hasError(linkResult)) {
                        LinkSDKUtil.throwException(linkResult);
                    }
                    // The changed camera-name menu is posted so the view can refresh that one row.
                    // If the menu is not cached, null is posted, which refreshes without a target.
                    LinkMenu updatedMenu = updateMenuWithOneOption(LinkCode.Command.LINK_CMD_CAMERA_NAME, newName,
                            mMenuListFromSDK);
                    postNewMenuState(updatedMenu);
                    getView().showToast(R.string.setting_success);
                }))
                .doOnError((throwable -> {
                    Logger.e(throwable, "set new camera name [%s] failed", newName);
                    getView().showToast(R.string.setting_fail);
                }))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle())
                .subscribe();
    }

    @Override
    public void setMenuState(LinkMenu linkMenu, int checkedItemIndex) {
        // The option is picked before the call. Its name, not the index, is what the SDK receives.
        LinkMenuOption option = linkMenu.getOptions().get(checkedItemIndex);
        final String optionName = option.getName();//准备发送给SDK的新参数名字
        // The menu's active index is changed only after a successful reply, so a failed call
        // leaves the old selection showing.
        RxLinkSDK.setMenuState(linkMenu.getCmd(), optionName)
                .doOnSubscribe(disposable -> {
                    getView().toggleLoadingViewState(true);
                })
                .doOnNext((linkResult) -> {
                    // Checked before the reset code below, so the reset branch is reached only for
                    // results that hasError lets through.
                    if (LinkSDKUtil.hasError(linkResult)) {
                        LinkSDKUtil.throwException(linkResult);
                    }
                    // 返回 10903 时需要整体复位
                    if (linkResult.getCode() == LinkCode.ErrorCode.LINK_ERR_MENU_UPGRADE) {
                        postNewResetState();
                    } else {
                        // Changes to these menus alter other menus, so a full reset is posted
                        // instead of marking the chosen option active.
                        if (isMenuRelationToOther(linkMenu)) {
                            postNewResetState();
                        } else {
                            // 更新当前 cmd 所选的参数
                            linkMenu.setActive(checkedItemIndex);
                            // The same LinkMenu object held in the cache is posted, after its
                            // active index has been changed in place.
                            postNewMenuState(linkMenu);
                        }
                        getView().showToast(R.string.setting_success);
                    }
                })
                .doOnError((throwable) -> {
                    // Logs the menu name and the option name that was sent, which helps match a
                    // failure to the chosen option.
                    Logger.e(throwable, "set menu [%s] state [%s] failed", linkMenu.getName(), optionName);

                    getView().showToast(R.string.setting_fail);
                })
                .doFinally(() -> {
                    getView().toggleLoadingViewState(false);
                })
                .as(bindLifecycle())
                .subscribe();
    }

    @Override
    public void setMonitorPeriod(int inputTimeSegmentIndex, String newStartTime, String newEndTime) {
        // The segment index picks which option of the monitoring time menu is rewritten after
        // success.
        RxLinkSDK.setPIRMonitoringPeriodTime(inputTimeSegmentIndex, newStartTime, newEndTime)
                .doOnSubscribe((disposable) -> getView().toggleLoadingViewState(true))
                .doOnNext((linkResult -> {
                    if (LinkSDKUtil.hasError(linkResult)) {
                        LinkSDKUtil.throwException(linkResult);
                    }
                    // The option text becomes start and end joined by a dash, for example
                    // "08:00-18:00" when given those two strings. The returned menu is not used.
                    updateSpecialMenuOption(LinkCode.Command.LINK_CMD_PIR_MONITORING_PERIOD_TIME, inputTimeSegmentIndex,
                            newStartTime + "-" + newEndTime, mMenuListFromSDK);
                    // Null is posted because the changed menu object is not kept here.
                    postNewMenuState(null);
                    getView().showToast(R.string.setting_success);
                }))
                .doOnError((throwable -> {
                    Logger.e(throwable, "set pir monitor period time [index:%d, begin:%s, end:%s] failed",
                            inputTimeSegmentIndex, newStartTime, newEndTime);
                    getView().showToast(R.string.setting_fail);
                }))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle())
                .subscribe();
    }

    @Override
    public void setPIRInterval(int newSecond, String timeFormat) {
        RxLinkSDK.setPIRInterval(newSecond)
                .doOnSubscribe((disposable) -> getView().toggleLoadingViewState(true))
                .doOnNext((linkResult -> {
                    if (LinkSDKUtil.hasError(linkResult)) {
                        LinkSDKUtil.throwException(linkResult);
                    }
                    // The row text comes from stringForTime, so 90 seconds with "MS" shows
                    // "01:30".
                    updateMenuWithOneOption(LinkCode.Command.LINK_CMD_PIR_INTERVAL,
                            stringForTime(newSecond, timeFormat), mMenuListFromSDK);
                    postNewMenuState(null);
                    getView().showToast(R.string.setting_success);
                }))
                .doOnError((throwable -> {
                    Logger.e(throwable, "set pir interval [%d] failed", newSecond);
                    getView().showToast(R.string.setting_fail);
                }))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle())
                .subscribe();
    }

    @Override
    public void setPIRTimeLapseTime(int newSecond, String timeFormat) {
        RxLinkSDK.setPIRTimeLapseTime(newSecond)
                .doOnSubscribe((disposable) -> getView().toggleLoadingViewState(true))
                .doOnNext((linkResult -> {
                    if (LinkSDKUtil.hasError(linkResult)) {
                        LinkSDKUtil.throwException(linkResult);
                    }
                    // Uses the same formatting as setPIRInterval, but writes to the timelapse time
                    // menu instead.
                    updateMenuWithOneOption(LinkCode.Command.LINK_CMD_PIR_TIMELAPSE_TIME,
                            stringForTime(newSecond, timeFormat), mMenuListFromSDK);
                    postNewMenuState(null);
                    getView().showToast(R.string.setting_success);
                }))
                .doOnError((throwable -> {
                    Logger.e(throwable, "set pir timelapse time [%d] failed", newSecond);
                    getView().showToast(R.string.setting_fail);
                }))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle())
                .subscribe();
    }

    @Override
    public void setVideoLength(int newSecond) {
        RxLinkSDK.setVideoLength(newSecond)
                .doOnSubscribe((disposable) -> getView().toggleLoadingViewState(true))
                .doOnNext((linkResult -> {
                    if (LinkSDKUtil.hasError(linkResult)) {
                        LinkSDKUtil.throwException(linkResult);
                    }
                    // The option name becomes the plain seconds value, and updateMenuWithOneOption
                    // wraps it in the menu_input_second text for display.
                    updateMenuWithOneOption(LinkCode.Command.LINK_CMD_VIDEO_LENGTH,
                            Integer.toString(newSecond), mMenuListFromSDK);
                    postNewMenuState(null);
                    getView().showToast(R.string.setting_success);
                }))
                .doOnError((throwable -> {
                    Logger.e(throwable, "set video length [%d] failed", newSecond);
                    getView().showToast(R.string.setting_fail);
                }))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle())
                .subscribe();
    }

    @Override
    public void setWiFiPassphrase(String newWiFiPassphrase) {
        RxLinkSDK.setWiFiPassword(newWiFiPassphrase)
                .doOnSubscribe((disposable) -> getView().toggleLoadingViewState(true))
                .doOnNext((linkResult -> {
                    if (LinkSDKUtil.hasError(linkResult)) {
                        LinkSDKUtil.throwException(linkResult);
                    }
                    // The new passphrase becomes the option's name and display text in the cached
                    // menu.
                    LinkMenu updatedMenu = updateMenuWithOneOption(LinkCode.Command.LINK_CMD_WIFI_PASSWORD, newWiFiPassphrase,
                            mMenuListFromSDK);
                    postNewMenuState(updatedMenu);
                    getView().showToast(R.string.setting_success);
                }))
                .doOnError((throwable -> {
                    // The log message does not include the passphrase value.
                    Logger.e(throwable, "set new wifi password failed");
                    getView().showToast(R.string.setting_fail);
                }))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle())
                .subscribe();
    }

    @Override
    public void setWiFiSSID(String newWiFiSSID) {
        RxLinkSDK.setWiFiSSID(newWiFiSSID)
                .doOnSubscribe((disposable) -> getView().toggleLoadingViewState(true))
                .doOnNext((linkResult -> {
                    if (LinkSDKUtil.hasError(linkResult)) {
                        LinkSDKUtil.throwException(linkResult);
                    }
                    // For the SSID menu, updateMenuWithOneOption shows the name joined to the
                    // option's extra text when the option has one.
                    LinkMenu updatedMenu = updateMenuWithOneOption(LinkCode.Command.LINK_CMD_WIFI_SSID, newWiFiSSID,
                            mMenuListFromSDK);
                    postNewMenuState(updatedMenu);
                    getView().showToast(R.string.setting_success);
                }))
                .doOnError((throwable -> {
                    Logger.e(throwable, "set new wifi ssid [%s] failed", newWiFiSSID);
                    getView().showToast(R.string.setting_fail);
                }))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle())
                .subscribe();
    }

    @Override
    public void systemReset() {
        // On success the success toast appears and a reset is posted, and no cached menu is edited
        // here.
        RxLinkSDK.systemReset()
                .doOnSubscribe((disposable) -> getView().toggleLoadingViewState(true))
                .doOnNext((linkResult -> {
                    if (LinkSDKUtil.hasError(linkResult)) {
                        LinkSDKUtil.throwException(linkResult);
                    }
                    getView().showToast(R.string.setting_success);
                    // Posted after the toast, using the same reset signal that setMenuState sends
                    // for related menus.
                    postNewResetState();
                }))
                .doOnError(((throwable -> {
                    Logger.e(throwable, "system reset failed");
                    getView().showToast(R.string.setting_fail);
                })))
                .doFinally(() -> getView().toggleLoadingViewState(false))
                .as(bindLifecycle())
                .subscribe();
    }
}
