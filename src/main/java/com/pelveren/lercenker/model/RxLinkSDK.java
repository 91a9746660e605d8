/*
 * Wraps the calls of the Link singleton. Most methods return a cold Observable that invokes the
 * Link method inside Observable.create only when subscribed, emits its single LinkResult through
 * dispatchResult, and then completes. The transformer from RxHelper.schedulersIO2Main is applied
 * to each of these. clearNetChannelConfig, configNetChannel, disconnect, heartbeatOn and
 * heartbeatOff instead call Link directly on the caller's thread. No state is kept here: every
 * call goes to Link.getInstance(), and any ordering between calls is left to the caller, for
 * example chaining with flatMap after connect completes.
 */
package com.pelveren.lercenker.model;

import com.pelveren.lercenker.common.util.RxHelper;
import com.pelveren.open.link.Link;
import com.pelveren.open.link.LinkBattery;
import com.pelveren.open.link.LinkFile;
import com.pelveren.open.link.LinkMenu;
import com.pelveren.open.link.LinkResult;
import com.pelveren.open.link.LinkSpace;
import com.pelveren.open.link.LinkStreamUrl;
import com.pelveren.open.link.LinkWifiSSID;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.List;

/**
 * Link SDK的Rx包装器
 */
public class RxLinkSDK {

    /**
     * 检查功能是否可用
     *
     * @param type 功能对应的编号
     * @return (布尔值)功能是否可用。成功时返回boolean值，失败时返回null
     */
    public static Observable<LinkResult<Boolean>> checkCapability(int type) {
        // The Link call sits inside the create lambda, so nothing reaches the camera until
        // subscribe. Every new subscription to the same Observable repeats the check for the given
        // type.
        return Observable.create((ObservableEmitter<LinkResult<Boolean>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().checkCapability(type)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 清除网络通道配置
     *
     * @return (布尔值)是否成功清除。成功时返回boolean值，失败时返回null
     */
    public static LinkResult<Boolean> clearNetChannelConfig() {
        // Unlike the Observable wrappers, this runs the Link call immediately and synchronously on
        // the calling thread and returns its LinkResult as is.
        return Link.getInstance().clearNetChannelConfig();
    }

    /**
     * 配置网络通道
     *
     * @return (布尔值)是否成功配置。成功时返回boolean值，失败时返回null
     */
    public static LinkResult<Boolean> configNetChannel() {
        // Same direct pattern as clearNetChannelConfig: no scheduler transformer is applied, so
        // the thread is entirely the caller's.
        return Link.getInstance().configNetChannel();
    }

    /**
     * 连接相机，通常需要先连接相机，然后才能使用其他功能
     *
     * @return 无
     */
    public static Observable<LinkResult<Void>> connect() {
        // Emits exactly one LinkResult<Void>, so subscribers judge success from the LinkResult
        // itself rather than from a value. The other Observables here do not wait for this one;
        // callers must chain them after it completes.
        return Observable.create((ObservableEmitter<LinkResult<Void>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().connect()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 复制相机上的媒体文件，开始复制后，可以通过{@link #getFileCopyState()}查询复制状态，通过{@link #getFileCopyProgress()}查询复制进度。
     *
     * @param remotePath 相机上媒体文件的路径
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> copyFile(String remotePath) {
        // Each subscription starts a copy, so a retry or resubscription starts it again. State and
        // progress are read afterwards as separate Observables, for example polling
        // getFileCopyProgress until it reports 100.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().copyFile(remotePath)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 删除相机上的文件
     *
     * @param remotePath 要删除文件的路径。
     * @return (整型)执行结果。0表示成功，错误码。
     */
    public static Observable<LinkResult<Integer>> deleteFile(String remotePath) {
        // The delete is issued once per subscription; a retry operator placed after this would
        // issue it again.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().deleteFile(remotePath)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 断开相机连接
     */
    public static void disconnect() {
        // No result is returned and no scheduler is applied, so the Link call runs on the thread
        // that calls disconnect.
        Link.getInstance().disconnect();
    }

    /**
     * Pushes one already-computed value and then completes. RxJava 2's create emitter turns a null
     * result into an onError with NullPointerException. An exception thrown by the Link call
     * inside the create lambda also reaches the subscriber as onError.
     */
    private static <T> void dispatchResult(ObservableEmitter<T> emitter, T result) {
        // Skips onNext when the subscriber disposed before the Link call returned, such as a
        // screen that unsubscribed while the camera was answering.
        if (!emitter.isDisposed()) {
            emitter.onNext(result);
        }
        // Checked again because the subscriber may dispose from inside onNext, as take(1) does; in
        // that case onComplete is skipped.
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    /**
     * 获取电池状态
     *
     * @param channel 电池通道
     * @return (LinkBattery)电池信息。成功时返回 {@link LinkBattery}，失败时返回null
     */
    public static Observable<LinkResult<LinkBattery>> getBatteryState(int channel) {
        // channel is forwarded unchanged. Each subscription reads a fresh battery state, so
        // repeated readings need new subscriptions.
        return Observable.create((ObservableEmitter<LinkResult<LinkBattery>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getBatteryState(channel)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 获取外部存储的状态，需先确认{@link #shouldShowExternalStorageSpace()}返回值为1
     *
     * @return (整型)执行结果。0：不存在 1：存在 -1：获取失败
     */
    public static Observable<LinkResult<Integer>> getExternalStorageState() {
        // Nothing here checks the shouldShowExternalStorageSpace answer; Link is called whatever
        // that earlier result was.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getExternalStorageState()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 查询复制进度，需先进行复制操作{@link #copyFile(String)}
     *
     * @return (整型)文件复制进度。-1：表示获取失败，0-100：复制进度百分比
     */
    public static Observable<LinkResult<Integer>> getFileCopyProgress() {
        // Each subscription returns one snapshot of progress, not a stream. Tracking a copy takes
        // repeated subscriptions, for example reading 0, 40 and then 100 across three polls.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getFileCopyProgress()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 查询复制状态，需先进行复制操作{@link #copyFile(String)}
     *
     * @return (整型)文件复制状态。0：空闲 1：复制中 2：复制错误 3：复制完成，-1表示获取失败。
     */
    public static Observable<LinkResult<Integer>> getFileCopyState() {
        // Like getFileCopyProgress, this makes a single read per subscription. A poller that stops
        // at 2 or 3, the error and done states listed above, ends on both outcomes.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getFileCopyState()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 获取文件目录信息
     *
     * @return (列表[整型])文件目录信息。成功时返回整型列表，失败时返回null
     */
    public static Observable<LinkResult<List<Integer>>> getFileDir() {
        // The Integer list is passed through from Link untouched; no mapping happens here.
        return Observable.create((ObservableEmitter<LinkResult<List<Integer>>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getFileDir()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 获取文件的gps信息
     *
     * @param remotePath 要获取gps信息的文件路径
     * @return (字符串)文件的gps信息。成功时返回gps信息，失败时返回null
     */
    public static Observable<LinkResult<String>> getFileGPSInfo(String remotePath) {
        // remotePath goes to Link unchanged, and the GPS string is emitted as Link returns it,
        // without parsing.
        return Observable.create((ObservableEmitter<LinkResult<String>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getFileGPSInfo(remotePath)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 获取媒体文件列表
     *
     * @param targetType 获取的文件类型，0：视频，1：照片
     * @param startIndex 起始文件序号，从0开始
     * @param count      获取文件数量
     * @return (列表[{@link LinkFile}])媒体文件列表。成功时返回{@link LinkFile}列表，失败时返回null
     */
    public static Observable<LinkResult<List<LinkFile>>> getFileList(int targetType, int startIndex, int count) {
        // Paging is left to the caller. With count 20, the first page uses startIndex 0 and the
        // next uses startIndex 20; each page costs one subscription and one Link request.
        return Observable.create((ObservableEmitter<LinkResult<List<LinkFile>>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getFileList(targetType, startIndex, count)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 获取菜单的状态
     *
     * @param hasAction 是否获取客户自定义设置项，true：获取客户自定义的设置，false：不获取客户自定义的设置
     * @return (列表[{@link LinkMenu}])菜单列表。成功时返回菜单列表，失败时返回null
     */
    public static Observable<LinkResult<List<LinkMenu>>> getMenu(boolean hasAction) {
        // hasAction is forwarded as is. Because true and false fetch different setting sets, a
        // result from one does not stand for the other.
        return Observable.create((ObservableEmitter<LinkResult<List<LinkMenu>>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getMenu(hasAction)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 获取存储空间信息
     *
     * @param storage 存储通道，0：主存储 1：外部存储
     * @return (LinkSpace)存储空间信息。成功时返回{@link LinkSpace}，失败时返回null
     */
    public static Observable<LinkResult<LinkSpace>> getStorageSpace(int storage) {
        // storage is not range-checked here; values other than 0 or 1 go to Link as given.
        return Observable.create((ObservableEmitter<LinkResult<LinkSpace>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getStorageSpace(storage)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 获取视频流url
     *
     * @return (列表[{@link LinkStreamUrl}])视频流信息列表。成功时返回{@link LinkStreamUrl}列表，失败时返回null
     */
    public static Observable<LinkResult<List<LinkStreamUrl>>> getStreamUrl() {
        // Emits the list once; the URLs are not opened or checked here.
        return Observable.create((ObservableEmitter<LinkResult<List<LinkStreamUrl>>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getStreamUrl()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 获取视频录制状态
     *
     * @return (整型)录制状态。0：停止 1：开始 -1：获取失败
     */
    public static Observable<LinkResult<Integer>> getVideoRecState() {
        // Reads once per subscription. Subscribing again after setVideoRecState shows the state
        // that call produced.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getVideoRecState()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 获取视频录制时长
     *
     * @return (整型)录制时长的int值。成功时返回int值，失败时返回null
     */
    public static Observable<LinkResult<Integer>> getVideoRecTime() {
        // The duration is emitted exactly as Link returns it, with no unit conversion.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getVideoRecTime()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 获取wifi密码，请先执行{@link #setWorkMode(int)}设置工作模式为wifi
     *
     * @return (字符串)wifi密码。成功时返回wifi密码的字符串，失败时返回null
     */
    public static Observable<LinkResult<String>> getWiFiPassword() {
        // Nothing here checks the current work mode; the call is forwarded to Link regardless.
        return Observable.create((ObservableEmitter<LinkResult<String>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getWiFiPassword()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 获取wifi SSID，请先执行{@link #setWorkMode(int)}设置工作模式为wifi
     *
     * @return (字符串)wifi SSID。成功时返回wifi SSID的字符串，失败时返回null
     */
    public static Observable<LinkResult<String>> getWiFiSSID() {
        // Reading both SSID and password takes two subscriptions, one after another or zipped,
        // each causing its own Link call.
        return Observable.create((ObservableEmitter<LinkResult<String>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getWiFiSSID()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 从设备获取wifi信息，请先执行{@link #setWorkMode(int)}设置工作模式为wifi
     *
     * @return (wifi信息)wifi信息。成功时返回wifi信息，失败时返回null
     */
    public static Observable<LinkResult<LinkWifiSSID>> getWiFiSSIDFromDevice() {
        // Unlike getWiFiSSID, which emits a plain string, this emits a LinkWifiSSID object read
        // from the device.
        return Observable.create((ObservableEmitter<LinkResult<LinkWifiSSID>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getWiFiSSIDFromDevice()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 获取当前工作模式
     *
     * @return (整型)相机工作模式。0:未知 1: 热点 2: 模式通道 3: 连接热点
     */
    public static Observable<LinkResult<Integer>> getWorkMode() {
        // Includes 0 for unknown, whereas setWorkMode's documented inputs start at 1. Comparing
        // this result first tells whether setWorkMode is needed.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().getWorkMode()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 关闭心跳频道，心跳频道用于判断相机是否断开连接，心跳频道开启，相机一段时间不收到心跳就会断开连接，如果不需要心跳，可以临时关闭心跳频道
     */
    public static void heartbeatOff() {
        // No result is returned, so success cannot be checked from here.
        Link.getInstance().heartbeatOff();
    }

    /**
     * 打开心跳频道，心跳频道用于判断相机是否断开连接，心跳频道开启，相机一段时间不收到心跳就会断开连接
     */
    public static void heartbeatOn() {
        // Calls Link directly on the caller's thread with no return value. It reverses
        // heartbeatOff so disconnect detection resumes.
        Link.getInstance().heartbeatOn();
    }

    /**
     * 查询内部存储是否支持格式化
     *
     * @return (整型)是否支持内部存储格式化。0：不支持 1：支持，-1表示获取失败
     */
    public static Observable<LinkResult<Integer>> isInternalStorageFormatSupported() {
        // -1 is distinct from 0 here, so a failed query is not the same as an unsupported feature.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().isInternalStorageFormatSupported()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 查询相机是否支持多存储设备
     *
     * @return (整型)是否支持多存储设备。0：不支持 1：支持，-1表示获取失败
     */
    public static Observable<LinkResult<Integer>> isMultipleStorageSupported() {
        // The answer is not cached; each subscription asks Link again.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().isMultipleStorageSupported()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 查询相机是否支持拍照
     *
     * @return (整型)是否支持拍照。0：不支持 1：支持，-1表示获取失败
     */
    public static Observable<LinkResult<Integer>> isPhotoModeSupported() {
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().isPhotoModeSupported()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 查询相机是否支持多存储设备的选择
     *
     * @return (整型)是否支持多存储设备的选择。0：不支持 1：支持，-1表示获取失败
     */
    public static Observable<LinkResult<Integer>> isStorageSelectSupported() {
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().isStorageSelectSupported()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 修改相机名称
     *
     * @param cameraName 新的相机名称
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> setCameraName(String cameraName) {
        // cameraName goes to Link unchanged, with no length or null check here.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().setCameraName(cameraName)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 修改菜单的状态
     *
     * @param menuId    菜单对应的ID
     * @param menuValue 菜单要设置为的值
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> setMenuState(int menuId, String menuValue) {
        // menuValue is passed as a String without conversion, so the caller formats any number
        // into text before menuId and value go straight to Link.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().setMenuState(menuId, menuValue)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 设置 PIR 间隔时间
     *
     * @param value 新的PIR 间隔时间
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> setPIRInterval(int value) {
        // value is forwarded without any range check.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().setPIRInterval(value)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 设置监控周期
     *
     * @param on        是否开启监控周期 {1开启/0关闭}
     * @param startTime 开始时间,24H，格式hh:mm
     * @param endTime   结束时间,24H，格式hh:mm
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> setPIRMonitoringPeriodTime(int on, String startTime, String endTime) {
        // Both times are forwarded as the given strings. The hh:mm format is not validated here,
        // so "7:5" and "07:05" reach Link differently.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().setPIRMonitoringPeriodTime(on, startTime, endTime)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 设置延时摄影时长
     *
     * @param value 延时摄影时长，0表示关闭延时摄影
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> setPIRTimeLapseTime(int value) {
        // Apart from 0 as documented above, any value is forwarded unchecked.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().setPIRTimeLapseTime(value)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 设置视频录制时长
     *
     * @param videoLength 新的视频录制时长
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> setVideoLength(int videoLength) {
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().setVideoLength(videoLength)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 控制视频录制开始 / 停止
     *
     * @param state 视频录制状态。0：停止 1：开始
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> setVideoRecState(int state) {
        // state is not validated. Subscribing to getVideoRecState afterwards reads the resulting
        // state.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().setVideoRecState(state)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 设置wifi密码，请先执行setWorkMode设置工作模式为wifi
     *
     * @param password 新的wifi密码
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> setWiFiPassword(String password) {
        // As with the other wifi setters, the work-mode precondition is not enforced here.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().setWiFiPassword(password)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 设置wifi SSID，请先执行setWorkMode设置工作模式为wifi
     *
     * @param ssid 新的wifi SSID
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> setWiFiSSID(String ssid) {
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().setWiFiSSID(ssid)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 设置工作模式
     *
     * @param workMode 相机工作模式。1: 热点 2: 模式通道 3: 连接热点
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> setWorkMode(int workMode) {
        // workMode is forwarded unchecked. The wifi getters and setters above depend on the mode
        // this sets.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().setWorkMode(workMode)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 判断是否支持外部存储空间显示，需要使用{@link #getExternalStorageState()}确认该存储的存在状态
     *
     * @return (整型)是否需要显示外部存储空间。0：不支持 1：支持，-1表示获取失败
     */
    public static Observable<LinkResult<Integer>> shouldShowExternalStorageSpace() {
        // Subscribe to this first, and only on a LinkResult holding 1 subscribe to
        // getExternalStorageState, for example with flatMap.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().shouldShowExternalStorageSpace()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 抓拍
     *
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> snapshot() {
        // Each subscription triggers one capture, so resubscribing captures again.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().snapshot()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 格式化存储设备
     *
     * @param storage 存储通道，0：主存储 1：外部存储
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> storageFormat(int storage) {
        // Every subscription formats again, so a retry or a second subscriber formats the storage
        // a second time.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().storageFormat(storage)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 选择存储设备，默认是主存储，选择了外部存储后，拍照和录像会保存到外部存储，文件列表显示为外部存储的文件列表。
     *
     * @param storage 存储通道，0：主存储 1：外部存储
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> storageSelect(int storage) {
        // The selection lives in the camera; this class keeps no record of which storage was
        // chosen.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().storageSelect(storage)))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 恢复相机出厂设置
     *
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> systemReset() {
        // Same repeat-on-subscribe behaviour as storageFormat: each subscription resets the camera
        // again.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().systemReset()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 获取相机系统的版本信息
     *
     * @return (字符串)相机系统版本字符串。成功时返回相机系统版本字符串，失败时返回null
     */
    public static Observable<LinkResult<String>> systemVersion() {
        // A one-shot read; the version string is emitted unparsed.
        return Observable.create((ObservableEmitter<LinkResult<String>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().systemVersion()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 拍照
     *
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> takePhoto() {
        // Like snapshot, each subscription takes another picture.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().takePhoto()))
                .compose(RxHelper.schedulersIO2Main());
    }

    /**
     * 手机与相机做时间同步
     *
     * @return (整型)执行结果。0表示成功，错误码
     */
    public static Observable<LinkResult<Integer>> timeSync() {
        // Syncing happens at subscription time, not when timeSync() is called. An Observable built
        // early and subscribed later syncs at the later moment.
        return Observable.create((ObservableEmitter<LinkResult<Integer>> emitter) ->
                        dispatchResult(emitter, Link.getInstance().timeSync()))
                .compose(RxHelper.schedulersIO2Main());
    }

}
