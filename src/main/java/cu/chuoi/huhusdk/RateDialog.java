/*
 * Counts calls to showRate in shared preferences and shows a rating dialog on every numberShow-th
 * call until the user accepts once. Callers chain the setters after build, then call showRate.
 * Accepting records the rated flag and opens this package's store page, while the negative button
 * notifies the optional OnDialogListener.
 */
package cu.chuoi.huhusdk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateDialog {
    private Context context;
    /**
     * The number of calls per display. A value of 1 or less shows the dialog on every call,
     * because the incremented counter is never below it.
     */
    private int numberShow = 3;
    private String title = "Rate this app";
    private String content = "If you enjoy playing this app, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!";
    private String positiveText = "★★★★★";
    private String negativeText = "Later";
    private OnDialogListener onDialogListener;

    public static RateDialog build(Context context) {
        RateDialog rateDialog = new RateDialog();
        rateDialog.context = context;
        return rateDialog;
    }

    public boolean showRate() {
        SharedPreferences pref = context.getSharedPreferences("huhusdk.pref.private", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = pref.edit();
        boolean isRate = pref.getBoolean("key_is_rated_app", false);
        if (!isRate) {
            // Example with numberShow 3 and a stored 0: calls one and two save 1 and 2 and return
            // false. Call three reaches 3, resets the counter to 0, shows the dialog and returns
            // true.
            int i = pref.getInt("key_number_call_rated_app", 0);
            i++;
            if (i < numberShow) {
                editor.putInt("key_number_call_rated_app", i);
                editor.apply();
            } else {
                // The counter resets before the dialog appears, so closing it without pressing a
                // button starts a fresh cycle of numberShow calls.
                editor.putInt("key_number_call_rated_app", 0);
                editor.apply();
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                builder.setTitle(title);
                builder.setMessage(content);
                builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The editor captured in showRate is reused here; once this flag is
                        // applied, showRate returns false on every later call.
                        editor.putBoolean("key_is_rated_app", true);
                        editor.apply();
                        openMarket();
                    }
                });
                builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    // Declining records nothing, so the dialog returns after another numberShow
                    // calls.
                    public void onClick(DialogInterface dialog, int which) {
                        if (onDialogListener != null) {
                            onDialogListener.onCancel();
                        }
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return true;
            }
        }
        return false;
    }

    public RateDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public RateDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public RateDialog setPositiveText(String positiveText) {
        this.positiveText = positiveText;
        return this;
    }

    public RateDialog setNegativeText(String negativeText) {
        this.negativeText = negativeText;
        return this;
    }

    public RateDialog setNumberShow(int numberShow) {
        this.numberShow = numberShow;
        return this;
    }

    public RateDialog setDialogListener(OnDialogListener onDialogListener) {
        this.onDialogListener = onDialogListener;
        return this;
    }

    private void openMarket() {
        String packageName = context.getPackageName();
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            // Restricting the intent to one store package stops other handlers of the market
            // scheme from matching. If that package is absent, the web page is opened instead.
            marketIntent.setPackage("com.android.vending");
            context.startActivity(marketIntent);
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public interface OnDialogListener {
        void onCancel();
    }
}
