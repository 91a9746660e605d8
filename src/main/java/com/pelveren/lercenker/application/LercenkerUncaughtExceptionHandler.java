/*
 * Process-wide uncaught-exception handler, held as a singleton, that writes a crash report file
 * and then ends the process. init stores a context, used to locate the log folder, and the
 * previously installed default handler, then installs itself. On a crash, device properties are
 * gathered into sorted key=value lines, the stack trace of the exception and each of its causes is
 * appended, and the result is written to a timestamped crash file. The earlier handler is called
 * only when handleException returns false, which happens only for a null throwable.
 */
package com.pelveren.lercenker.application;

import android.content.Context;
import android.os.Build;
import android.os.Process;

import androidx.annotation.NonNull;

import com.pelveren.android.base.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;

import unnamed.LogFolder;

public class LercenkerUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context mContext;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    /**
     * Produces file-name-friendly timestamps with dashes only, to the second, in the default time
     * zone.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static LercenkerUncaughtExceptionHandler INSTANCE = new LercenkerUncaughtExceptionHandler();

    public static LercenkerUncaughtExceptionHandler getInstance() {
        return INSTANCE;
    }

    private LercenkerUncaughtExceptionHandler() {
    }

    /**
     * Must run before any crash can be handled, because writeCrashLogFile needs mContext to find
     * the log folder.
     */
    public void init(Context cxt) {
        mContext = cxt;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex) {
        // For any non-null throwable handleException returns true, so the else branch runs and the
        // process ends without calling the previous handler.
        if (!handleException(ex) && mDefaultHandler != null) {
            //如果用户没有处理则交给系统来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else { //如果自己处理了异常，就退出
            // killProcess normally ends the process at once; System.exit(1) follows it.
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) return false;

        writeCrashLogFile(collectDeviceInfo(), ex);
        return true;
    }

    /**
     * 收集设备的相关信息
     */
    private String collectDeviceInfo() {
        // A TreeMap keeps the report lines sorted alphabetically by key, whatever the insertion
        // order.
        final Map<String, String> infos = new TreeMap<>();
        infos.put("APP_VERSION_NAME", "1.1.8");
        infos.put("APP_VERSION_CODE", String.valueOf(16));
        infos.put("DEVICE", Build.DEVICE);
        infos.put("PRODUCT", Build.PRODUCT);
        final int sdkVersion = Build.VERSION.SDK_INT;
        infos.put("SDK_VERSION", String.valueOf(sdkVersion));
        infos.put("RELEASE_VERSION", Build.VERSION.RELEASE);
        // Build.VERSION.BASE_OS exists only from API 23.
        if (sdkVersion >= Build.VERSION_CODES.M) {
            infos.put("BASE_OS", Build.VERSION.BASE_OS);
        }
        infos.put("MODEL", Build.MODEL);
        infos.put("BRAND", Build.BRAND);
        infos.put("MANUFACTURER", Build.MANUFACTURER);
        infos.put("BOARD", Build.BOARD);
        infos.put("DISPLAY", Build.DISPLAY);
        infos.put("HARDWARE", Build.HARDWARE);
        infos.put("TIMEZONE", TimeZone.getDefault().getDisplayName());
        infos.put("LANGUAGE", Locale.getDefault().getDisplayName());
        infos.put("CPU_ABI", getABIInfo());
        try {
            // Read by reflection; if it fails, the error is logged and the SERIAL line is left out
            // of the report.
            final Field serial = Build.class.getField("SERIAL");
            infos.put("SERIAL", Objects.requireNonNull(serial.get(null)).toString());

        } catch (Exception e) {
            Logger.e(e, "ExceptionHandler catch an exception while collect device info");
        }
        final StringBuffer builder = new StringBuffer();
        // Each entry becomes one "KEY=value" line ending in a newline.
        for (Map.Entry<String, String> entry : infos.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            builder.append(key)
                    .append("=")
                    .append(value)
                    .append("\n");
        }

        return builder.toString();
    }

    private String getABIInfo() {
        // For example, ABIs arm64-v8a and armeabi-v7a give "arm64-v8a,armeabi-v7a,", with a
        // trailing comma.
        final String[] abis = Build.SUPPORTED_ABIS;
        final StringBuilder builder = new StringBuilder();
        for (final String abi : abis) {
            builder.append(abi).append(',');
        }
        return builder.toString();
    }

    private void writeCrashLogFile(String infos,
                                   Throwable ex) {
        final StringBuffer sb = new StringBuffer();
        sb.append("-----------------------------------------------------------------------").append("\n");
        sb.append(infos);
        final StringWriter writer = new StringWriter();
        final PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        // Walks the cause chain from the outermost cause inward and prints each cause's trace into
        // the same writer.
        Throwable cause = ex.getCause();
        // 循环着把所有的异常信息写入writer中
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.close();
        // 记录报错堆栈信息
        sb.append(writer.toString())
                .append("-----------------------------------------------------------------------");
        FileOutputStream fos = null;
        try {
            final String time = formatter.format(new Date());
            final String fileName = "crash-" + time + ".log";
            // Uses the same LogFolder path that the disk log adapter in the application writes to.
            final File logFile = new File(LogFolder.getPath(mContext), fileName);
            // Creates missing parent directories so that opening the stream does not fail on a
            // fresh install.
            if (!logFile.getParentFile().exists()) {
                logFile.getParentFile().mkdirs();
            }
            fos = new FileOutputStream(logFile);
            // getBytes uses the platform default charset.
            fos.write(sb.toString().getBytes());
        } catch (Exception e) {
            Logger.e(e, "ExceptionHandler catch an exception while writing crash file");
        } finally {
            // Errors raised while flushing or closing are logged and not rethrown, so
            // uncaughtException still goes on to end the process.
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e) {
                Logger.e(e, "ExceptionHandler catch an exception while closing crash file");
            }
        }
    }
}
