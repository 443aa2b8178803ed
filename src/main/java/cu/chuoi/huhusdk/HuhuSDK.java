/*
 * Static entry points of the cross-promotion dialog; showCrossDialog adds the dialog fragment
 * under the tag cross_dialog, which is how the tests find it again.
 */
package cu.chuoi.huhusdk;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import cu.chuoi.huhusdk.ultils.DeviceUltils;

public class HuhuSDK {

    /**
     * Makes the device id that the cross dialog's click events carry, so it is ready before the first
     * click.
     */
    public static void init(Context context) {
        DeviceUltils.getUniqueID(context);
    }

    /**
     * Shows the cross-promotion dialog over the activity. It needs no init.
     */
    public static void showCrossDialog(AppCompatActivity activity) {
        new CrossDialogFragment().show(activity.getSupportFragmentManager(), "cross_dialog");
    }
}
