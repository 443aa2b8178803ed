/*
 * Returns one random UUID string, stored in a private SharedPreferences file and cached in a
 * static field so later calls skip storage.
 */
package cu.chuoi.huhusdk.ultils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUltils {
    private final static String PREF_UNIQUE_ID = "sdk.cu.chuoi.PREF_UNIQUE_ID";
    private static String uniqueID = null;
    /**
     * Synchronized so concurrent first calls cannot each generate and store a different ID.
     */
    public synchronized static String getUniqueID(Context context) {
        if (uniqueID == null) {
            SharedPreferences privatePrefs = context.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = privatePrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                // First run: generate an ID and persist it for later calls
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = privatePrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                // commit writes synchronously, so the ID is saved before it is returned.
                editor.commit();
            }
        }
        return uniqueID;
    }
}
