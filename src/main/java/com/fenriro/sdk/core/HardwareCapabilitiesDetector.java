/*
 * Classifies the running device into a HardwareClass performance tier. getHardwareClass tries
 * three lookup tables in a fixed order and returns the first hit: whole device names matched
 * against several Build fields, then processor keyword pairs matched against Build.HARDWARE, then
 * GPU keyword pairs matched against the GL renderer string. If none matches, it falls back to
 * rules on the native ABI and the processor count, and in one ARMv7 case it reads /proc/cpuinfo.
 * All matching goes through check, a case-insensitive substring test, and the static initializers
 * fill every table once, after which they are only read.
 */
package com.fenriro.sdk.core;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

public class HardwareCapabilitiesDetector {
    static final String TAG = "HardwareCapDetector";

    /**
     * Throws even when reached through reflection, so the class only ever serves as a holder of
     * static methods.
     */
    private HardwareCapabilitiesDetector(){
       throw new AssertionError("Constructor invocation is not allowed!");
    }

    /**
     * Each key is matched as a case-insensitive substring against BOARD, HARDWARE, DEVICE and
     * MODEL. A hit here overrides every later rule, so an entry can force the not-supported tier.
     */
    private static final Map<String, HardwareClass> DEVICES = new HashMap<>();
    static {
        DEVICES.put("SM-A105F", HardwareClass.PERF_C3_MEDIUM);
        DEVICES.put("SM-J260F", HardwareClass.PERF_C1_LOWEST);
        DEVICES.put("Redmi 6A", HardwareClass.PERF_C1_LOWEST);
        DEVICES.put("exynos7580", HardwareClass.PERF_C0_NOT_SUPPORTED);
        DEVICES.put("a5xelte", HardwareClass.PERF_C0_NOT_SUPPORTED);
        DEVICES.put("SM-A510F", HardwareClass.PERF_C0_NOT_SUPPORTED);
    }

    /**
     * Both strings of a pair must occur somewhere in Build.HARDWARE, so a vendor word and a model
     * number are tested separately rather than as one exact string.
     */
    private static final Map<Pair<String, String>, HardwareClass> SOC_LIST = new HashMap<>();
    static
    {
        SOC_LIST.put(new Pair<>("exynos", "8895"), HardwareClass.PERF_C4_HIGH);
        SOC_LIST.put(new Pair<>("exynos", "9810"), HardwareClass.PERF_C4_HIGH);
        SOC_LIST.put(new Pair<>("exynos", "9820"), HardwareClass.PERF_C4_HIGH);
        SOC_LIST.put(new Pair<>("exynos", "990"), HardwareClass.PERF_C5_HIGHEST);
        SOC_LIST.put(new Pair<>("kirin", "970"), HardwareClass.PERF_C4_HIGH);
        SOC_LIST.put(new Pair<>("kirin", "980"), HardwareClass.PERF_C4_HIGH);
        SOC_LIST.put(new Pair<>("kirin", "990"), HardwareClass.PERF_C5_HIGHEST);
    }

    private static final Map<Pair<String, String>, HardwareClass> GPU_LIST = new HashMap<>();
    static {
        GPU_LIST.put(new Pair<>("adreno", "512"), HardwareClass.PERF_C4_HIGH);
        GPU_LIST.put(new Pair<>("adreno", "530"), HardwareClass.PERF_C4_HIGH);
        GPU_LIST.put(new Pair<>("adreno", "540"), HardwareClass.PERF_C4_HIGH);

        // Adds 30 keys, 610 through 639, all in the same tier. 640 and 650 are put separately with
        // the higher tier.
        for (int i = 610; i < 640; ++i) {
            GPU_LIST.put(new Pair<>("adreno", Integer.toString(i)), HardwareClass.PERF_C4_HIGH);
        }

        GPU_LIST.put(new Pair<>("adreno", "640"), HardwareClass.PERF_C5_HIGHEST);
        GPU_LIST.put(new Pair<>("adreno", "650"), HardwareClass.PERF_C5_HIGHEST);

        GPU_LIST.put(new Pair<>("mali", "g78"), HardwareClass.PERF_C5_HIGHEST);
    }

    /**
     * Static blocks run in textual order during class initialization, so the library below is
     * loaded before getHardwareClass can call this. If the library is missing, class
     * initialization fails.
     */
    private static native DeviceAbi getAbi();
    static {
        System.loadLibrary("native-core-sdk");
    }

    /**
     * Detects hardware class of current device
     * @param glRenderer GL render. Maybe obtain either by {link RendererDetectThread}
     *                   or from GL context
     * @return hardware class or {@link HardwareClass#PERF_C0_NOT_SUPPORTED} if not supported
     */
    public static HardwareClass getHardwareClass(final String glRenderer){
        final DeviceAbi abi = getAbi();
        final int coreCount = Runtime.getRuntime().availableProcessors();

        Log.d(TAG, "Hardware.BOARD = " + Build.BOARD);
        Log.d(TAG, "Hardware.HARDWARE = " + Build.HARDWARE);
        Log.d(TAG, "Hardware.DEVICE = " + Build.DEVICE);
        Log.d(TAG, "Hardware.MODEL = " + Build.MODEL);
        Log.d(TAG, "Hardware.MANUFACTURER = " + Build.MANUFACTURER);
        Log.d(TAG, "Hardware.BRAND = " + Build.BRAND);
        Log.d(TAG, "Hardware.ABI = " + abi.toString());
        Log.d(TAG, "Hardware.Cores = " + coreCount);

        Log.d(TAG, "Hardware.Renderer = " + glRenderer);

        HardwareClass retClass = null;

        // The tables take priority over the ABI rules. A null or empty glRenderer simply makes the
        // GPU step find nothing.
        if ((retClass = getClassFromDevices()) != null) {
            return retClass;
        } else if ((retClass = getClassByMap(Build.HARDWARE, SOC_LIST)) != null) {
            return retClass;
        } else if ((retClass = getClassByMap(glRenderer, GPU_LIST)) != null) {
            return retClass;
        }

        // Fallback by ABI and core count. Example: an ARMv7 ABI with 6 cores becomes
        // PERF_C1_LOWEST only if /proc/cpuinfo shows an ARMv8-capable CPU. With 3 cores it is not
        // supported, and with 8 it is PERF_C2_LOW.
        switch (abi) {
            case ARM_V8:
                retClass = coreCount < 8 ? HardwareClass.PERF_C2_LOW : HardwareClass.PERF_C3_MEDIUM;
                break;

            case ARM_V7:
                if (coreCount < 4) {
                    retClass = HardwareClass.PERF_C0_NOT_SUPPORTED;
                } else if (coreCount < 8) {
                    retClass = isARMv8In32BitMode() ? HardwareClass.PERF_C1_LOWEST : HardwareClass.PERF_C0_NOT_SUPPORTED;
                } else {
                    retClass = HardwareClass.PERF_C2_LOW;
                }
                break;

            case X86:
            case X86_64:
                retClass = HardwareClass.PERF_C1_LOWEST;
                break;

            default:
                retClass = HardwareClass.PERF_C0_NOT_SUPPORTED;
                break;
        }
        return retClass;
    }

    /**
     * Detect hardware class by constants specified in this file
     * @return hardware class or null if it is not found among known devices
     */
    private static HardwareClass getClassFromDevices(){
        // Returns the class of the first entry, in map iteration order, whose key appears in any
        // of the four Build fields.
        for(Map.Entry<String, HardwareClass> entry : DEVICES.entrySet()){
            String device = entry.getKey();
            if (check(Build.HARDWARE, device) ||
                    check(Build.BOARD, device) ||
                    check(Build.DEVICE, device) ||
                    check(Build.MODEL, device)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Detect hardware class by constants specified in this file
     * @param where where to search
     * @param keywordsMap items to be searched in <code>where</code>
     * @return hardware class or null if it is not found among known devices
     */
    private static HardwareClass getClassByMap(String where, Map<Pair<String,String>, HardwareClass> keywordsMap){
        // A null source matches nothing, and check also rejects an empty one.
        if (where != null) {
            for (Map.Entry<Pair<String, String>, HardwareClass> entry : keywordsMap.entrySet()) {
                final Pair<String, String> keywords = entry.getKey();
                if (check(where, keywords.first, keywords.second)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Checks /proc/cpuinfo for an ARMv8 (aarch64) CPU.
     * @return true if ARMV8 support in 32 bit mode.
     */
    private static boolean isARMv8In32BitMode() {
        try {

            // try-with-resources closes the scanner on every exit, including the early return of
            // true.
            try (Scanner scan = new Scanner(new File("/proc/cpuinfo"))) {
                while (scan.hasNextLine()) {
                    String line = scan.nextLine().toLowerCase(Locale.ENGLISH);
                    // Each line is lower-cased first. The first test needs cpu, architecture and a
                    // digit 8 on one line; the second needs a processor line naming aarch64.
                    if ((line.contains("cpu") && line.contains("architecture") && line.contains("8")) ||
                            (line.contains("processor") && line.contains("aarch64"))) {
                        return true;
                    }
                }
            }
        } catch ( final Exception e ) {
            Log.e(TAG, Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Checks if every <code>tokens</code> elements partly contains in <code>where</code>
     * @param where checked string
     * @param tokens values
     * @return true if all symbols found
     */
    private static boolean check(final String where, final String...tokens){
        // Every token must occur somewhere in where, ignoring case; order and position do not
        // matter. Example: where "Abc-9810" with tokens "abc" and "9810" gives true, but with
        // "abc" and "990" gives false. A null or empty where gives false even with no tokens.
        if (!TextUtils.isEmpty(where)) {
            final String lowerCaseString = where.toLowerCase(Locale.ENGLISH);
            for(String s : tokens){
                if(!lowerCaseString.contains(s.toLowerCase(Locale.ENGLISH))){
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
