/*
 * Runs the startup integrity and installation checks and the licence checks, and reads the Windows
 * registry. The static block uses reflection to look up non-public registry methods on the runtime
 * Preferences class, except on Mac. verifStart compares an MD5 of the running jar with an expected
 * hash file, then checks the Mac install location or the Windows desktop shortcut. The registry
 * helpers scan the FTDIBUS enumeration values for a device, then derive a hardware key or the
 * serial port name from it. checkKeyV0 compares transforms of that key with the stored keys and
 * sets flags in Main.getConfig().
 */
package com.zalmetix.biostim.utils;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.view.configuration.CloudManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javafx.application.Platform;

import javax.swing.filechooser.FileSystemView;

public abstract class Security {
    public static final int KEY_READ = 0x20019;     // STANDARD_RIGHTS_READ | KEY_QUERY_VALUE | KEY_ENUMERATE_SUB_KEYS | KEY_NOTIFY
    public static final int REG_SUCCESS = 0;
    private static final Preferences userRoot = Preferences.userRoot();
    public static final Class<? extends Preferences> userClass = userRoot.getClass();
    public static final Preferences systemRoot = Preferences.systemRoot();
    /**
     * These fields stay null on Mac or when the lookup fails. The registry helpers then throw
     * inside their try blocks, so readRegString returns null and readStringSubKeys returns an
     * empty list.
     */
    private static Method regOpenKey = null, regCloseKey = null, regQueryValueEx = null, regQueryInfoKey = null, regEnumKeyEx = null;
    /**
     * The value is 1 when the check is skipped or fails to run, 0 when the hash matches and 2 when
     * it does not.
     */
    public static int verifCheckSum = 1;

    static {
        try {
            // The lookup is tried on every non-Mac platform. The first method that is missing
            // throws, which leaves it and every later field null.
            if (!Computer.isMac()) {
                regOpenKey = userClass.getDeclaredMethod("WindowsRegOpenKey", int.class, byte[].class, int.class);
                regOpenKey.setAccessible(true);
                regCloseKey = userClass.getDeclaredMethod("WindowsRegCloseKey", int.class);
                regCloseKey.setAccessible(true);
                regQueryValueEx = userClass.getDeclaredMethod("WindowsRegQueryValueEx", int.class, byte[].class);
                regQueryValueEx.setAccessible(true);
                regQueryInfoKey = userClass.getDeclaredMethod("WindowsRegQueryInfoKey1", int.class);
                regQueryInfoKey.setAccessible(true);
                regEnumKeyEx = userClass.getDeclaredMethod("WindowsRegEnumKeyEx", int.class, int.class, int.class);
                regEnumKeyEx.setAccessible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void verifStart() {
        // The checksum is always checked first; the platform-specific install checks follow.
        verifCheckSum();

        if (Computer.isMac())
            verifInstallMac();

        if (Computer.isWindows())
            verifLnk();
    }

    private static void verifCheckSum() {
        try {
            String f = Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

            // A code source ending in "/" is a class directory rather than a jar, so there is
            // nothing to hash.
            if (f.endsWith("/")) {
                Utils.debugInfo("!!! Pas de verif du checksum !!!");
                return;
            }

            // A Windows URI path such as "/C:/dir/app.jar" loses its leading slash so that
            // Paths.get accepts it.
            if (f.charAt(0) == '/' && f.charAt(2) == ':')
                f = f.substring(1);
            // The file content is compared with equals as it is, so it must hold exactly the
            // lowercase hex digest with no trailing whitespace.
            String theorique = new String(Files.readAllBytes(Paths.get(Computer.absolutePath + "20250210.hash")));

            long start = System.currentTimeMillis();
            String md5 = getChecksum(f);
            Utils.debugInfo("md5 : %s (%d ms)", md5, System.currentTimeMillis() - start);

            if (theorique.equals(md5))
                verifCheckSum = 0;
            else {
                verifCheckSum = 2;
                CloudManager.sendJdd("CheckSum Invalide");
                Utils.popupAlert(TransientConfig.translate("checksum_invalide"));
                // Navigation goes through Platform.runLater because this check may run off the
                // JavaFX thread.
                Platform.runLater(Main.menu::goToAutotest);
            }
        } catch (Exception e) {
            // A missing hash file or an unreadable path lands here and leaves verifCheckSum at 1.
            Utils.debugInfo("Impossible de vérifier le checksum : %s", e);
        }
    }

    private static String getChecksum(String filename) throws Exception {
        MessageDigest complete = MessageDigest.getInstance("MD5");
        InputStream fis = Files.newInputStream(Paths.get(filename));

        byte[] buffer = new byte[1024];
        int numRead;
        do {
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);
        fis.close();
        byte[] b = complete.digest();
        StringBuilder result = new StringBuilder();

        for (byte value : b) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, so
            // leading zeros survive. For example, byte 0x0a gives 266, which is "10a" and then
            // "0a"; byte -1 gives 511, which is "1ff" and then "ff".
            result.append(Integer.toString((value & 0xff) + 0x100, 16).substring(1));
        }

        return result.toString();
    }

    /**
     * Builds the null-terminated byte string the registry methods expect. Each char is cut to its
     * low 8 bits, so only Latin-1 names map correctly.
     */
    private static byte[] toCstr(String str) {
        byte[] result = new byte[str.length() + 1];
        for (int i = 0; i < str.length(); i++) {
            result[i] = (byte) str.charAt(i);
        }
        result[str.length()] = 0;
        return result;
    }

    public static String readRegString(String key, String value) {
        try {
            // 0x80000002 = HKEY_LOCAL_MACHINE
            int[] handles = (int[]) regOpenKey.invoke(systemRoot, 0x80000002, toCstr(key), KEY_READ);
            if (handles[1] != REG_SUCCESS) {
                return null;
            }
            byte[] valb = (byte[]) regQueryValueEx.invoke(systemRoot, handles[0], toCstr(value));
            regCloseKey.invoke(systemRoot, handles[0]);
            // trim also strips the trailing NUL terminator, because String.trim removes every char
            // up to U+0020.
            return (valb != null ? new String(valb).trim() : null);

        } catch (Exception e) {
            return null;
        }
    }

    public static ArrayList<String> readStringSubKeys(String key) {
        ArrayList<String> results = new ArrayList<>();

        try {
            // 0x80000002 = HKEY_LOCAL_MACHINE
            int[] handles = (int[]) regOpenKey.invoke(systemRoot, 0x80000002, toCstr(key), KEY_READ);

            if (handles[1] != REG_SUCCESS) {
                return results;
            }

            // info[0] is the subkey count and info[3] the longest name length; one is added to it
            // for the terminator.
            int[] info = (int[]) regQueryInfoKey.invoke(systemRoot, handles[0]);
            int count = info[0];
            int maxlen = info[3];
            for (int index = 0; index < count; index++) {
                byte[] name = (byte[]) regEnumKeyEx.invoke(systemRoot, handles[0], index, maxlen + 1);
                results.add(new String(name).trim());
            }
            regCloseKey.invoke(systemRoot, handles[0]);
        } catch (Exception e) {
            // On failure the subkeys read so far are still returned.
            e.printStackTrace();
        }

        return results;
    }

    public static int getHardKey() {
        try {
            int numPort = 0;
            String key;

            // The values are named "0", "1", and so on. The scan stops at the first missing value,
            // so a gap ends it.
            while ((key = Security.readRegString("SYSTEM\\CurrentControlSet\\Services\\FTDIBUS\\Enum", String.valueOf(numPort++))) != null) {
                if (key.contains("PID_6001")) {
                    int res = 0;
                    // The last 8 bytes of the matching value are folded into the result. A value
                    // shorter than 8 characters throws, which is caught, and the method returns 0.
                    for (int i = key.length() - 8; i < key.length(); i++) {
                        res = (res * 11 + key.getBytes()[i]) % 999983;
                    }
                    return res;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 0 is returned when no matching device is enumerated or the registry cannot be read.
        return 0;
    }

    public static String getBiostimPort() {
        try {
            int numPort = 0;
            String key;

            while ((key = Security.readRegString("SYSTEM\\CurrentControlSet\\Services\\FTDIBUS\\Enum", String.valueOf(numPort++))) != null) {
                if (key.contains("PID_6001")) {
                    // The device's parameters key is built from the matching value past its first
                    // 22 characters. A shorter value throws and ends in null.
                    String portkey = "SYSTEM\\CurrentControlSet\\Enum\\FTDIBUS\\VID_0403+PID_6001+" +
                            (key.substring(22)) + "A\\0000\\Device Parameters";


                    return Security.readRegString(portkey, "PortName");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static int oneWayFunction(int key) {
        // Uses long arithmetic so the products cannot overflow an int. For a non-negative key the
        // result lies in 0 to 999960.
        return (int) ((((key + 4423L) * 5483L) % 900817L) * 5501L % 999961L);
    }

    public static void checkKeyV0() {
        if (Computer.isWindows()) {
            // Activation holds only when the transformed hardware key matches the stored
            // activationKey. The Bluetooth option is 2 when the transform of the key plus 1357
            // matches btKey, and 0 otherwise.
            Main.getConfig().setActivated(oneWayFunction(Security.getHardKey()) == Main.getConfig().activationKey);
            Main.getConfig().setOptionBT(Security.oneWayFunction(Security.getHardKey() + 1357) == Main.getConfig().btKey ? 2 : 0);
        } else {
            // On other platforms activation is granted without a key and the Bluetooth option is
            // off.
            Main.getConfig().setActivated(true);
            Main.getConfig().setOptionBT(0);
        }
    }

    private static void verifInstallMac() {
        try {
            String jar = Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            // A jar outside Computer.absolutePath is reported and the user is warned, but startup
            // continues.
            if (!jar.startsWith(Computer.absolutePath)) {
                CloudManager.sendJdd("Mauvaise install Mac");
                Utils.popupAlert(TransientConfig.translate("mauvaise_install_mac"));
            }

            // isVbs records whether the jar runs from inside the app bundle and is saved straight
            // away.
            Main.getConfig().isVbs = jar.contains("Biostim.app");
            Main.getConfig().saveConfig();

            if (!Main.getConfig().isVbs) {
                String update = Computer.absolutePath + "update.sh";
                if (new File(update).exists()) {
                    // When the user accepts, the script is launched and the application exits at
                    // once without waiting for it.
                    if (Utils.popupDialog(TransientConfig.translate("finInstallMac"), false)) {
                        ProcessBuilder pb = new ProcessBuilder("/bin/bash", update);
                        pb.start();
                        System.exit(0);
                    } else {
                        CloudManager.sendJdd("Refus fin d'install");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void verifLnk() {
        try {
            // Once isVbs has been saved as true, later starts skip the whole shortcut check.
            if (!Main.getConfig().isVbs) {
                String desktop = Computer.readProcessOutput("powershell -NoLogo -NonInteractive \"Write-Host $([System.Environment]::GetFolderPath([System.Environment+SpecialFolder]::Desktop))\"");
                // A mismatch between the PowerShell and Swing desktop paths is only reported; the
                // PowerShell path is the one used.
                String desktop2 = FileSystemView.getFileSystemView().getHomeDirectory().toString();
                if (!desktop2.equals(desktop)) {
                    CloudManager.sendJdd("home dir : %s != %s", desktop, desktop2);
                }

                String lnk = desktop + "\\Biostim.exe.lnk";
                // single quotes doubled for PowerShell single-quoted literals
                String lnkPs = lnk.replace("'", "''");
                String target = Computer.readProcessOutput("powershell -NoProfile -Command \"(New-Object -ComObject WScript.Shell).CreateShortcut('" + lnkPs + "').TargetPath\"");
                Utils.debugInfo("init target lnk : %s", target);

                if (!target.endsWith(".vbs")) {
                    // Only the ".jar" part of the target is replaced with ".vbs", and the shortcut
                    // is then read back to confirm the change was saved.
                    String newTarget = target.replace(".jar", ".vbs");
                    Computer.readProcessOutput("powershell -NoProfile -Command \"$s = New-Object -ComObject WScript.Shell; $sc = $s.CreateShortcut('" + lnkPs + "'); $sc.TargetPath = '" + newTarget.replace("'", "''") + "'; $sc.Save()\"");
                    target = Computer.readProcessOutput("powershell -NoProfile -Command \"(New-Object -ComObject WScript.Shell).CreateShortcut('" + lnkPs + "').TargetPath\"");
                    Utils.debugInfo("new target lnk : %s", target);

                    if (target.endsWith(".vbs"))
                        CloudManager.sendJdd("Modif raccourci en .vbs");
                }

                if (target.endsWith(".vbs")) {
                    Main.getConfig().isVbs = true;
                    Main.getConfig().saveConfig();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
