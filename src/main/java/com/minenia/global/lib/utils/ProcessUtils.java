/*
 * Finds the name of the current process and checks which of the app's processes it is. The name is
 * cached in a static field after the first successful lookup. The lookup asks ActivityManager for
 * the entry whose pid matches this process and falls back to reading /proc/<pid>/cmdline. Other
 * helpers build on that name, either to compare it against "package" or "package:suffix" or to map
 * every process of the package to its pid.
 */
package com.minenia.global.lib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessUtils
{
    /**
     * Once non-empty, it is returned by later calls without any lookup, even when they pass a null
     * context.
     */
    private static String PROCESS_NAME;

    public static String getProcessName(Context context)
    {
        // A null context skips the ActivityManager lookup and goes straight to the /proc fallback.
        if ((context != null) && (TextUtils.isEmpty(PROCESS_NAME)))
        {
            int myPid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
            if (processes != null)
            {
                for (ActivityManager.RunningAppProcessInfo info : processes)
                {
                    if (info.pid != myPid)
                        continue;
                    PROCESS_NAME = info.processName;
                    break;
                }
            }
        }
        if (TextUtils.isEmpty(PROCESS_NAME))
            PROCESS_NAME = getProcessName();
        return PROCESS_NAME;
    }

    public static String getProcessName()
    {
        String processName;
        BufferedReader reader = null;
        try
        {
            int pid = android.os.Process.myPid();
            File file = new File("/proc/" + pid + "/cmdline");
            reader = new BufferedReader(new FileReader(file));
            // readLine returns null on an empty file, which throws here and is caught, giving
            // null. trim also strips the trailing NUL characters that cmdline contains.
            processName = reader.readLine().trim();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            processName = null;
        }
        finally
        {
            CloseUtil.close(reader);
        }
        return processName;
    }

    public static String getProcessNameWithDefault(Context context)
    {
        String processName = getProcessName(context);
        // When neither lookup finds a name, the main-process name is assumed to equal the package
        // name.
        if (TextUtils.isEmpty(processName))
            processName = context.getPackageName();
        return processName;
    }

    public static boolean isProcess(Context context, String extraProcessName)
    {
        String processName = getProcessName(context);
        String packageName = context.getPackageName();
        // Defaults to true, so an unknown name, or one not starting with the package name, counts
        // as a match. With package "com.a" and process "com.a:push", extra "push" gives true and
        // null gives false.
        boolean result = true;
        if (!TextUtils.isEmpty(processName) && processName.startsWith(packageName)) {
            if (extraProcessName == null) {
                result = packageName.equals(processName);
            } else {
                result = (packageName + ":" + extraProcessName).equals(processName);
            }
        }
        return result;
    }

    public static Map<String, Integer> getAllMyPids(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        final Map<String, Integer> map = new HashMap<String, Integer>();
        if (infos != null) {
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : infos) {
                // The prefix match covers both the main process and the ":"-suffixed processes of
                // this package.
                if (runningAppProcessInfo.processName.startsWith(packageName)) {
                    map.put(runningAppProcessInfo.processName, runningAppProcessInfo.pid);
                }
            }
        }
        return map;
    }

}
