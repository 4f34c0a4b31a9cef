/*
 * Maps the device's most preferred CPU ABI to a code from 1 to 7, or to -1 when the ABI is not in
 * the table or the lookup fails. It also holds two database names as public, changeable statics.
 */
package rs.tp.msharpchat.helper;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ApplicationInfo {

    public static String DB_NAME = "SnapiDB";
    public static String OLD_DB_NAME = "MSharpMainDatabase";

    public static int getHardwareArchitecture(){

        // Errors get past the inner catch of Exception and are caught by the outer Throwable
        // catch, which also gives -1.
        try {
            int achitectureFlag = -1;

            try {

                Map<String, Integer> architectures = new HashMap<>();

                architectures.put("armeabi", 1);
                architectures.put("mips",    2);
                architectures.put("x86",     3);
                architectures.put("armeabi-v7a", 4);
                architectures.put("mips64", 5);
                architectures.put("arm64-v8a", 6);
                architectures.put("x86_64", 7);

                // Only the first ABI counts: a device that lists "arm64-v8a" before "armeabi-v7a"
                // gets 6.
                String supportedArchitecture = Build.SUPPORTED_ABIS[0];
                // An unknown architecture fails on unboxing and is reported below
                achitectureFlag = architectures.get(supportedArchitecture);

            }catch (Exception e){
                Log.e("AA", e.toString(), e);
            }

            return achitectureFlag;

        }catch(Throwable t){
            return -1;
        }
    }
}
