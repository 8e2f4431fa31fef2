/*
 * Passes identifiers to the CrashSight crash reporter through reflection, so it has effect only
 * when that library's CrashReport class is on the classpath. Otherwise it just logs through
 * GPMLogger.d, which prints only in verbose mode. setConnectionUUids pushes three identifiers into
 * the reporter and GetCSDeviceId reads one back.
 */
package com.tencent.gcloud.gpm.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WeSightConnection {
    public static void setConnectionUUids(String deviceUuid, String sessionUuid, String sceneUuid) {
        try {
            // Dynamically load the CrashSightReport class
            Class<?> crashSightReportClass = Class.forName("com.uqm.crashsight.crashreport.CrashReport");

            // Get the methods
            Method setTraceUUIDMethod = crashSightReportClass.getMethod("setTraceUUID", String.class);
            Method setSessionUUIDMethod = crashSightReportClass.getMethod("setSessionUUID", String.class);
            Method setMatchUUIDMethod = crashSightReportClass.getMethod("setMatchUUID", String.class);

            // Invoke the methods
            setTraceUUIDMethod.invoke(null, deviceUuid);
            // Reached only after all three lookups succeed, so a missing method leaves every
            // identifier unchanged; the calls run in order, so if the second throws, the first is
            // already set.
            setSessionUUIDMethod.invoke(null, sessionUuid);
            setMatchUUIDMethod.invoke(null, sceneUuid);

        } catch (ClassNotFoundException e) {
            // Class not found
            GPMLogger.d("set uuid error: " + e.getMessage());
        } catch (NoSuchMethodException e) {
            // Method not found
            GPMLogger.d("set uuid error: " + e.getMessage());
        } catch (IllegalAccessException e) {
            // Method is not accessible
            GPMLogger.d("set uuid error: " + e.getMessage());
        } catch (InvocationTargetException e) {
            // Exception thrown by the invoked method
            GPMLogger.d("set uuid error: " + e.getMessage());
        }
    }

    public static String GetCSDeviceId() {
        // Stays empty when the class or method is missing or the call fails; if the method itself
        // returns null, null is returned.
        String backendDeviceId = "";
        try {
            // Dynamically load the CrashSightReport class
            Class<?> crashSightReportClass = Class.forName("com.uqm.crashsight.crashreport.CrashReport");


            // Get the method
            Method getBackenDeviceIdMethod = crashSightReportClass.getMethod("getBackendDeviceId");
            backendDeviceId = (String) getBackenDeviceIdMethod.invoke(null);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            // Handle exceptions
            GPMLogger.d("GetCSDeviceId: " + e.getMessage());
        }
        return backendDeviceId;
    }
}
