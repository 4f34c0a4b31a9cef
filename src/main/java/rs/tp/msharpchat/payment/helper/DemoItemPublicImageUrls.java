/*
 * Maps eight fixed product names to hard-coded arrays of remote thumbnail image URLs. isDemoItem
 * checks a name against a static set that is built once when the class loads.
 * getPublicThumbnailUrls switches on the same eight names to return that product's URLs, or an
 * empty array for any other name. Every name in the set has a matching case, so a name for which
 * isDemoItem returns true always gets a non-empty array. Both methods match exactly and
 * case-sensitively, so a name that differs only in spacing or capitalization counts as unknown.
 */
package rs.tp.msharpchat.payment.helper;

import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class DemoItemPublicImageUrls {
    private static final String TAG = "DemoItemPublicImageUrls";
    /**
     * Holds the exact product names. It is filled only in the static initializer and is only read
     * afterwards.
     */
    private static final Set<String> demoItems;

    static {
        // Runs once, when the class is first used, so the set is filled before either method can
        // read it. Copying the Arrays.asList view into a HashSet makes each contains lookup a hash
        // lookup rather than a scan of the list.
        demoItems = new HashSet<>(Arrays.asList(
                "Gucci Summer dress",
                "Gucci Wool dress",
                "S171 Mini Pocket RC Drone Quadcopter GPS Wi-Fi Connectivity with 4K HD Camera",
                "Schedule Planner Calendar Diary Planner Notebook Daily Plan 2021 Schedule",
                "World Map XXL 51 x 28 inches, Travel Pin Board with Fleece Surface, 20 Flag Push Pins included",
                "Wireless Charger 2 in 1 - Dual Fast Charging Stand & Pad Station",
                "Classic Lego Creative Building Box Set",
                "Raspberry Pi 4 Computer 8GB RAM"));
    }

    /**
     * Returns true only for an exact string match with one of the eight names. A null name returns
     * false, because HashSet allows a null lookup.
     */
    public static boolean isDemoItem(String productName) {
        return demoItems.contains(productName);
    }

    /**
     * Allocates a new array on every call, so a caller may change or keep the result without
     * affecting later calls. An unknown name yields an empty array rather than null, so the result
     * can always be checked by length. A null name throws NullPointerException at the switch,
     * because switching on a String calls its hashCode.
     */
    public static String[] getPublicThumbnailUrls(String productName) {
        // Logs before the switch, so a null name is logged as "null" just before the switch
        // throws.
        Log.d(TAG, "getPublicThumbnailUrls for: " + productName);
        String[] urls;
        // The cases are in a different order from the set, which has no effect because every case
        // returns directly. Array lengths range from 2 to 18 URLs per product, so any index taken
        // from a caller must be kept below the returned array's length.
        switch(productName) {
            case "Schedule Planner Calendar Diary Planner Notebook Daily Plan 2021 Schedule":
                urls = new String[]{
                        "https://i.ibb.co/g9fgT7f/thumbnail-s-l1600-1-4c4d02b2fe.jpg",
                        "https://i.ibb.co/5LHt9Lr/thumbnail-s-l1600-3-23d5013d51.jpg",
                        "https://i.ibb.co/rH1S0Nh/thumbnail-s-l1600-4-7b389b2d11.jpg",
                        "https://i.ibb.co/qBfHzvD/thumbnail-s-l1600-5-50d7e9d3cd.jpg",
                        "https://i.ibb.co/zfSJ9sD/thumbnail-s-l1600-6-393adee335.jpg",
                        "https://i.ibb.co/1MM8hmz/thumbnail-s-l1600-7-148266b7a0.jpg",
                        "https://i.ibb.co/L5kPk2F/thumbnail-s-l1600-de0e2a9917.jpg",
                        "https://i.ibb.co/zS7chQL/thumbnail-s-l1600-2-4bdea71b61.jpg"
                };
                return urls;
            case "Classic Lego Creative Building Box Set":
                urls = new String[]{
                        "https://i.ibb.co/Qbxzj83/thumbnail-61n-ZSNS-Mha-L-AC-af24c2f0cf.jpg",
                        "https://i.ibb.co/StfGZfM/thumbnail-81pt6-Xq-Eh-KL-AC-SL-1500-c7cb940e38.jpg",
                        "https://i.ibb.co/zFkLZ3q/thumbnail-71qp-Cr5-BSFL-AC-SL-1100-6aeadc346e.jpg",
                        "https://i.ibb.co/8g1BVG4/thumbnail-71-Cd4kn6d-L-AC-SL-1100-ae21cd807e.jpg",
                        "https://i.ibb.co/yfGgCz7/thumbnail-61-W-Mp3u6-ZTL-AC-SL-1100-467bb49b2c.jpg",
                        "https://i.ibb.co/BzhGmWM/thumbnail-91d-B2-U-Vln6-L-AC-SL-1500-24d11e68d2.jpg"
                };
                return urls;
            case "S171 Mini Pocket RC Drone Quadcopter GPS Wi-Fi Connectivity with 4K HD Camera":
                urls = new String[]{
                        "https://i.ibb.co/4jwrxCy/thumbnail-s-l300-e02476f832.png",
                        "https://i.ibb.co/93vbVRR/thumbnail-s-l1600-4ac4ecdc74.png",
                        "https://i.ibb.co/PmW5h4S/thumbnail-s-l1600-2-580f89c671.png",
                        "https://i.ibb.co/Kr6Q7rv/thumbnail-s-l1600-4-42e6a67aef.png",
                        "https://i.ibb.co/JB0Bqsn/thumbnail-s-l1600-3-6c401643a3.png"
                };
                return urls;
            case "Raspberry Pi 4 Computer 8GB RAM":
                urls = new String[]{
                        "https://i.ibb.co/K22yvP0/thumbnail-61-Ux-Xkn1o-AL-AC-SL-1000-fa4083e316.jpg",
                        "https://i.ibb.co/QcMCV03/thumbnail-61-LUSUCUVRL-AC-SL-1000-418464a552.jpg",
                        "https://i.ibb.co/kyPmpjX/thumbnail-61-E-Im-Xsuh-SL-AC-SL-1000-c2b3417e94.jpg"
                };
                return urls;
            // This is the longest list at 18 URLs, and the next case reuses its first two entries.
            case "Gucci Summer dress":
                urls = new String[]{
                        "https://i.ibb.co/7xfx6TW/thumbnail-gucci-dress-blue-2-c208443de6.jpg",
                        "https://i.ibb.co/dMNyWXk/thumbnail-Red-Dress-85fe3ddc0d.jpg",
                        "https://i.ibb.co/P4n1HLn/thumbnail-5a507a178e71d5fb436f445c66d9370d-51d817c6cc.jpg",
                        "https://i.ibb.co/ZVvDhvY/thumbnail-16eb6939bb6879b3ec43ef40296084ab-54437d73bb.jpg",
                        "https://i.ibb.co/YtkT9hh/thumbnail-40bda3f159596c8240e511330b709743-9ad3684c5c.jpg",
                        "https://i.ibb.co/r72XyKf/thumbnail-60f723d29134a8b0e39b220351e38445-b524911594.jpg",
                        "https://i.ibb.co/wyXjhgK/thumbnail-73ca49a36338f2a7d2ef9c385e436896-b0b73af62a.jpg",
                        "https://i.ibb.co/1RKvdTw/thumbnail-291d34a3e2151bb662c29f09da5ec20c-ca9153e532.jpg",
                        "https://i.ibb.co/Ypt2rFB/thumbnail-317ad98332e1fe2b25df10459a6d63cb-332e0c1e50.jpg",
                        "https://i.ibb.co/hysqspB/thumbnail-1014005-1-zoom-5333e50a7f.jpg",
                        "https://i.ibb.co/7kfCNd7/thumbnail-1396932-1-large-d513f74c10.jpg",
                        "https://i.ibb.co/xDWgV6V/thumbnail-05022020-2823-ac4f696ef4.jpg",
                        "https://i.ibb.co/FwH3JbT/thumbnail-a178164-1-eb28a450b2.jpg",
                        "https://i.ibb.co/tMBrJxd/thumbnail-aab9f0c83b67d7e7220b0b31697e5e4f-dd157bf904.jpg",
                        "https://i.ibb.co/nwYGb74/thumbnail-d8c9af3d6340dd6b87271f690fb166653da02e3e-l-c86aa537d2.jpg",
                        "https://i.ibb.co/bvP6kWJ/thumbnail-gucci-floral-dress-abvdab9f6f2-zoom-02d831ae65.jpg",
                        "https://i.ibb.co/pPv8xpv/thumbnail-gucci-girls-pink-floral-silk-dress-281409-3dd1aa1fc70cb0269f259dcc473c81a79d544c1d-c7d365d.jpg",
                        "https://i.ibb.co/BzpmyY5/thumbnail-gucci-grosgrain-trimmed-wool-and-silk-blend-cady-dress-ivory-testnap-photo-e20c8c9c3d.png"
                };
                return urls;
            // Returns the same two URL strings as the first two entries of the previous case, so
            // both products show the same two thumbnails.
            case "Gucci Wool dress":
                urls = new String[]{
                        "https://i.ibb.co/7xfx6TW/thumbnail-gucci-dress-blue-2-c208443de6.jpg",
                        "https://i.ibb.co/dMNyWXk/thumbnail-Red-Dress-85fe3ddc0d.jpg"
                };
                return urls;
            case "Wireless Charger 2 in 1 - Dual Fast Charging Stand & Pad Station":
                urls = new String[]{
                        "https://i.ibb.co/vYFVT2j/thumbnail-002-Bs-B-Vs-NL-AC-SL-1500-b6672caf3d.jpg",
                        "https://i.ibb.co/BNYtwKQ/thumbnail-81ha-H7p-TIL-AC-SL-1500-f3ae2ac2df.jpg",
                        "https://i.ibb.co/YhZSTRx/thumbnail-11-7-H7q-Ri-SL-AC-SL-1500-9031bf48f1.jpg",
                        "https://i.ibb.co/4WPY0bM/thumbnail-71-DQ-Z1-PQAL-AC-SL-1500-d2993812e7.jpg",
                        "https://i.ibb.co/wN6LkJ9/thumbnail-71-Twnue-Epk-L-AC-SL-1500-c4cc30b93d.jpg",
                        "https://i.ibb.co/VMpZfBz/thumbnail-81-FJ-Ae0-H2w-L-AC-SL-1500-8520d61df3.jpg",
                        "https://i.ibb.co/XFsN0jC/thumbnail-81a-Za-GJ-Xs-YL-AC-SL-1500-753a9d07a2.jpg"
                };
                return urls;
            case "World Map XXL 51 x 28 inches, Travel Pin Board with Fleece Surface, 20 Flag Push Pins included":
                urls = new String[]{
                        "https://i.ibb.co/Fbfqp5G/thumbnail-91-S-Oj1-P-Rsh-L-AC-SL-1500-72d7da3798.jpg",
                        "https://i.ibb.co/dkbzqxB/thumbnail-81d-Egim-Ec-L-AC-SL-1500-708fabe0d8.jpg",
                        "https://i.ibb.co/SdGGRL6/thumbnail-91-W-Mw-BK-Hq-L-AC-SL-1500-7609194900.jpg",
                        "https://i.ibb.co/TgB6zht/thumbnail-91j-Hf-H-Fkvd-L-AC-SL-1500-67f9b926a9.jpg",
                        "https://i.ibb.co/Qrh70Gb/thumbnail-610-Ar6rr-Xn-L-AC-SL-1500-bdcf4fbaf4.jpg",
                        "https://i.ibb.co/jRc0spG/thumbnail-813-W-Fq28-3-L-AC-SL-1500-03b11406f8.jpg"
                };
                return urls;
            // Covers every name without a case, including names that differ only in case or
            // whitespace, and returns a zero-length array.
            default:
                return new String[]{};
        }
    }
}
