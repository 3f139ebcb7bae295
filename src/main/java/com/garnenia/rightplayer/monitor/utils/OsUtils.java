/*
 * Maps the host's os.name to a short key ("win", "mac", "linux", "solaris") that the other methods
 * and PlayerUtils switch on. Also reads `snap list` to find an installed package, reports OS
 * properties and resource sizes, and runs system commands to reboot the machine or to stop and
 * restart the player. getOs drives the command choice in rebootPlayer and relaunchPlayer, and
 * relaunchPlayer uses the snap check to decide how to start the player.
 */
package com.garnenia.rightplayer.monitor.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class OsUtils {

    /**
     * Get the current OS
     */
    public static String getOs(){
        // Tests use substrings of the lower-cased name, e.g. "Windows 10" matches "win" and
        // "Linux" matches "nux". Any other name returns null.
        String OS = System.getProperty("os.name").toLowerCase();
        if (OS.contains("win")) {
            return "win";
        } else if (OS.contains("mac")) {
            return "mac";
        } else if (OS.contains("nix") || OS.contains("nux") || OS.contains("aix")) {
            return "linux";
        } else if (OS.contains("sunos")) {
            return "solaris";
        }
        return null;
    }

    /**
     * Get snap info (version, folder path)
     */
    public static String executeSnapChecking(String app) {
        try {
            Runtime rt = Runtime.getRuntime();
            // Runs with no shell, so the arguments are passed to snap as they are.
            String[] commands = {"snap", "list"};
            Process proc = rt.exec(commands);

            BufferedReader stdInput = new BufferedReader(new
                    InputStreamReader(proc.getInputStream()));

            BufferedReader stdError = new BufferedReader(new
                    InputStreamReader(proc.getErrorStream()));

            String s = null;
            // read any errors from the attempted command

            if ((s = stdError.readLine()) != null) {
                s = "";
            }

            // Skips stdout lines until one contains the app name. The header line is checked too.
            // Afterwards s holds the matching line, or null if none matched.
            while (((s = stdInput.readLine()) != null) &&
                    !(s.contains(app))) {
                ;
            }

            if (s != null && !s.equals("")) {
                // Joins the first three whitespace-separated columns (name, version, revision)
                // with "-". For example, "rightplayer  1.2.0  42  latest/stable" becomes
                // "rightplayer-1.2.0-42".
                String[] myApp = s.split("\\s+");
                s = myApp[0].trim() + "-" + myApp[1].trim() + "-" + myApp[2].trim();
            }

            System.out.println("SNAP = " + s);
            return s;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get RightPlayer global root path
     */
    public static String getRightPlayerRootPath(String os) {
        // Linux and mac use user.home and win uses the APPDATA environment variable. Any other key
        // returns null.
        switch (os) {
            case "linux":
                return System.getProperty("user.home");
            case "win":
                return System.getenv().get("APPDATA");
            case "mac":
                return System.getProperty("user.home");
            default:
                return null;
        }
    }

    /**
     * Get system informations (OS name, architecture, Username ...)
     */
    public static Map<String, String> getSystemOs() {
        Map<String, String> os_infos = new HashMap<>();
        os_infos.put("os_name", System.getProperty("os.name"));
        os_infos.put("os_version", System.getProperty("os.version"));
        os_infos.put("os_arch", System.getProperty("os.arch"));
        os_infos.put("username", System.getProperty("user.name"));
        os_infos.put("userhome", System.getProperty("user.home"));
        return os_infos;
    }

    public static Map<String, String> getSystemRessources() {
        // K is 1, so every division below leaves the raw byte count unchanged. Changing K rescales
        // every size this method reports.
        long K = 1;
        Map<String, String> os_ressource = new HashMap<>();

        os_ressource.put("total_cpu", Runtime.getRuntime().availableProcessors() + "");

        OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        // Calls each public getter declared on the bean's runtime class. setAccessible lets the
        // call through even if that class itself is not accessible. Only the five getters named
        // below are recorded, and the results of the other getters are dropped.
        for (Method method : operatingSystemMXBean.getClass().getDeclaredMethods()) {
            method.setAccessible(true);
            if (method.getName().startsWith("get")
                    && Modifier.isPublic(method.getModifiers())) {
                Object value;
                try {
                    value = method.invoke(operatingSystemMXBean);
                } catch (Exception e) {
                    value = e;
                } // try
                if (method.getName().equals("getTotalPhysicalMemorySize")) {
                    os_ressource.put("total_physical_memory_size", ((Long) value) / K + "");
                } else if (method.getName().equals("getCommittedVirtualMemorySize")) {
                    os_ressource.put("committed_virtual_memory_size", ((Long) value) / K + "");
                } else if (method.getName().equals("getTotalSwapSpaceSize")) {
                    os_ressource.put("total_swap_space_size", ((Long) value) / K + "");
                } else if (method.getName().equals("getFreeSwapSpaceSize")) {
                    os_ressource.put("free_swap_space_size", ((Long) value) / K + "");
                } else if (method.getName().equals("getFreePhysicalMemorySize")) {
                    os_ressource.put("free_physical_memory_size", ((Long) value) / K + "");
                }
            } // if
        }

        // get disk size
        Path source = Paths.get("").toAbsolutePath();
        File file=source.toFile();
        // The sizes are those of the file store holding the current working directory. Used space
        // is total minus free.
        long total = (file.getTotalSpace()/K);
        long used = ((file.getTotalSpace() - file.getFreeSpace())/K);
        long avail = (file.getFreeSpace()/K);

        // If total or used is zero, all three disk keys are left out rather than reported as zero.
        if (total > 0 && used > 0) {
            os_ressource.put("total_disk_size", total+"");
            os_ressource.put("total_used_disk_size", used+"");
            os_ressource.put("total_available_disk_size", avail+"");
        }

        return os_ressource;
    }

    public static void rebootPlayer() {
        Runtime runtime = Runtime.getRuntime();
        String command = null;
        // define the command to reboot
        String os = getOs();
        if (os.equals("win")) {
            // Runtime.exec splits the string on whitespace, so each word becomes a separate
            // argument.
            command = "shutdown /r";
        } else if (os.equals("mac") || os.equals("linux")) {
            command = "shutdown -r now";
        }

        try {
            // exec command
            runtime.exec(command);

        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("rebootPlayer -> " + e.toString());
        }

    }

    public static void relaunchPlayer() {
        Runtime runtime = Runtime.getRuntime();
        String stop = null;
        String restart = null;
        // define the commands to stop and restart the player
        String os = getOs();
        if (os.equals("win")) {
            // Runtime.exec runs no shell, so no output redirection here
            stop = "taskkill /f /im rightplayer.exe";
            restart = "rightplayer.exe";

        } else if (os.equals("linux")) {

            // -r makes killall treat the name as a regular expression.
            stop = "killall -r rightplayer";
            restart = "rightplayer";

            // start through snap if the player is a snap package
            String snap = OsUtils.executeSnapChecking("rightplayer");
            // The result is non-null only when a `snap list` line contains the name, so the player
            // is started through snap only when it is installed as a snap.
            if (snap != null) {
                restart = "snap run " + restart ;
            }

        }

        System.out.println("os ->" + os);
        System.out.println("stop ->" + stop);
        System.out.println("restart ->" + restart);

        // execute command
        if (stop != null && restart != null) {
            try {
                // exec command
                runtime.exec(stop).waitFor();
                runtime.exec(restart);

            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                System.out.println("relaunchPlayer -> " + e.toString());
            }
        }

    }
}
