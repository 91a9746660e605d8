/*
 * Ties network traffic to a chosen Android Network, either per Socket or DatagramSocket, per raw
 * file descriptor, or for the whole process. The bind methods call the platform Network.bindSocket
 * overloads where the running API level has them; bindFd falls back on reflection into hidden
 * framework members (the netId field and NetworkUtils.bindSocketToNetwork) on older releases.
 * setChannel binds the process to the first network of the requested kind, or clears that binding.
 * No state is kept and every method is static.
 */
package com.pelveren.open.link;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.Socket;

class NetworkBinder {

    public NetworkBinder() {}

    public interface BindType {
        /**
         * Chooses what setChannel does: CLEAR removes the process binding, WIFI and MOBILE bind to
         * the first network of that type, and any other value is refused.
         */
        int CLEAR = 0;
        int WIFI = 1;
        int MOBILE = 2;
    }

    /**
     * Calls the hidden Socket method getFileDescriptor$ by reflection; a missing member or denied
     * access surfaces as ReflectiveOperationException.
     */
    @SuppressLint("DiscouragedPrivateApi")
    private static FileDescriptor getFileDescriptor(Socket socket) throws ReflectiveOperationException {
        Class<?> socketClass = Class.forName("java.net.Socket");
        Method method = socketClass.getDeclaredMethod("getFileDescriptor$");
        method.setAccessible(true);
        return (FileDescriptor) method.invoke(socket);
    }

    /**
     * Gets the socket's FileDescriptor the same way, then calls the hidden FileDescriptor.getInt$
     * to read the underlying int, which is auto-unboxed.
     */
    @SuppressLint("DiscouragedPrivateApi")
    private static int getNativeFd(Socket socket) throws ReflectiveOperationException {
        Class<?> socketClass = Class.forName("java.net.Socket");
        Method method = socketClass.getDeclaredMethod("getFileDescriptor$");
        method.setAccessible(true);
        FileDescriptor fd = (FileDescriptor) method.invoke(socket);
        Class<?> fdClass = Class.forName("java.io.FileDescriptor");
        method = fdClass.getDeclaredMethod("getInt$");
        method.setAccessible(true);
        return (Integer) method.invoke(fd);
    }

    @SuppressLint("DiscouragedPrivateApi")
    private static FileDescriptor getFileDescriptor(DatagramSocket socket) throws ReflectiveOperationException {
        Class<?> socketClass = Class.forName("java.net.DatagramSocket");
        Method method = socketClass.getDeclaredMethod("getFileDescriptor$");
        method.setAccessible(true);
        return (FileDescriptor) method.invoke(socket);
    }

    /**
     * Wraps a raw descriptor number by writing the private descriptor field of a fresh
     * FileDescriptor; nothing new is opened, so the object refers to the same descriptor the
     * caller holds.
     */
    private static FileDescriptor newFileDescriptor(int fd) throws ReflectiveOperationException {
        // fix fd by java.lang.reflect.Field
        FileDescriptor newFd =  new FileDescriptor();
        Field field = newFd.getClass().getDeclaredField("descriptor");
        field.setAccessible(true);
        field.setInt(newFd, fd);
        return newFd;
    }

    @SuppressLint("DiscouragedPrivateApi")
    private static int getNativeFd(DatagramSocket socket) throws ReflectiveOperationException {
        Class<?> socketClass = Class.forName("java.net.DatagramSocket");
        Method method = socketClass.getDeclaredMethod("getFileDescriptor$");
        method.setAccessible(true);
        FileDescriptor fd = (FileDescriptor) method.invoke(socket);
        Class<?> fdClass = Class.forName("java.io.FileDescriptor");
        method = fdClass.getDeclaredMethod("getInt$");
        method.setAccessible(true);
        return (Integer) method.invoke(fd);
    }

    // Objects can not cast, access private field netId by class reflect
    private static int getNetId(Network network) throws ReflectiveOperationException {
        if (network == null) return -1;

        // The field is looked up by its exact name on android.net.Network, so it has to exist
        // under that name on the running platform.
        Class<?> networkClass = Class.forName("android.net.Network");
        Field fieldNetId = networkClass.getDeclaredField("netId");
        fieldNetId.setAccessible(true);
        return fieldNetId.getInt(network);
    }

    /**
     * Invokes the static hidden bindSocketToNetwork with a null receiver; its int result of 0
     * means success and anything else gives false.
     */
    @SuppressLint({"PrivateApi", "SoonBlockedPrivateApi"})
    private static boolean bindSocketToNetId(int nativeFd, int netId) throws ReflectiveOperationException {
        Class<?> networkUtilsClass = Class.forName("android.net.NetworkUtils");
        Method bindSocketToNetworkMethod = networkUtilsClass
                .getDeclaredMethod("bindSocketToNetwork", int.class, int.class);
        bindSocketToNetworkMethod.setAccessible(true);
        return (int) bindSocketToNetworkMethod.invoke(null, nativeFd, netId) == 0;
    }

    /**
     * A null network or negative fd returns false before any reflection. On API 23 and later,
     * Network.bindSocket(FileDescriptor) reports failure by throwing IOException, so true means
     * only that it did not throw; older releases resolve the netId and return the native call's
     * success, e.g. fd 42 becomes bindSocketToNetwork(42, netId).
     */
    @SuppressLint("ObsoleteSdkInt")
    public static boolean bindFd(int fd, Network network) throws ReflectiveOperationException, IOException {

        if (network == null || fd < 0) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FileDescriptor fileDescriptor = newFileDescriptor(fd);
            network.bindSocket(fileDescriptor);
            return true;
        } else {
            return bindSocketToNetId(fd, getNetId(network));
        }
    }

    /**
     * Network.bindSocket(Socket) exists from API 21, so no version check is made; a failed bind
     * throws IOException instead of returning false.
     */
    public static boolean bindSocket(Socket socket, Network network) throws IOException {

        if (network == null || socket == null) return false;

        network.bindSocket(socket);
        return true;
    }
    /**
     * Network.bindSocket(DatagramSocket) exists only from API 22 (LOLLIPOP_MR1); on older releases
     * the bind is skipped, an error is logged and false is returned.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static boolean bindSocket(DatagramSocket socket, Network network) throws IOException {

        if (network == null || socket == null)
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            network.bindSocket(socket);
            return true;
        } else {
            Log.e("ADSE_LINK_SDK", "Android version "+Build.VERSION.SDK_INT+ " do not support bind DatagramSocket to Network");
        }

        return false;
    }

    /**
     * Returns the platform's result for the bind, or false when the type is unknown or no network
     * of that type is found.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static boolean setChannel(Context context, int bindType) {

        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean ret = false;

        // Passing null removes any process-wide binding; API 23 and later use
        // bindProcessToNetwork, and older releases use the static setProcessDefaultNetwork.
        if (bindType == BindType.CLEAR) {
            // Clear process bind Network
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ret = cm.bindProcessToNetwork(null);
            } else {
                ret = ConnectivityManager.setProcessDefaultNetwork(null);
            }
            Log.i("ADSE_LINK_SDK", "net channel config clear: " + ret);
            return ret;
        }

        if (bindType == BindType.WIFI || bindType == BindType.MOBILE) {
            // Binds the first network in getAllNetworks order whose NetworkInfo type matches, then
            // stops, skipping networks whose info is null. With [Wi-Fi, mobile] and MOBILE, the
            // Wi-Fi entry fails the bindType test and the mobile one is bound; if nothing matches,
            // ret stays false and the current binding is left as it was.
            Network[] allNetworks =  cm.getAllNetworks();

            for (Network net: allNetworks) {
                NetworkInfo netInfo = cm.getNetworkInfo(net);
                if (netInfo != null
                        && netInfo.getType() == ConnectivityManager.TYPE_WIFI
                        && bindType == BindType.WIFI)
                {
                    // bind to WiFi
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ret = cm.bindProcessToNetwork(net);
                    } else {
                        ret = ConnectivityManager.setProcessDefaultNetwork(net);
                    }
                    Log.i("ADSE_LINK_SDK", "config to wifi channel: " + ret);
                    break;
                } else if (netInfo != null
                        && netInfo.getType() == ConnectivityManager.TYPE_MOBILE
                        && bindType == BindType.MOBILE
                ) {
                    // bind to mobile network
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ret = cm.bindProcessToNetwork(net);
                    } else {
                        ret = ConnectivityManager.setProcessDefaultNetwork(net);
                    }
                    Log.i("ADSE_LINK_SDK", "config to mobile channel: " + ret);
                    break;
                }
            }

            return ret;
        }

        // Any bindType other than 0, 1 or 2 ends here without touching the binding.
        Log.w("ADSE_LINK_SDK", "undefined bind type: " + bindType);

        return false;
    }
}
