/*
 * Keeps an in-memory list of active notifications, converted to LockNotifyModel objects, and
 * publishes it over EventBus whenever it changes. The list is rebuilt from getActiveNotifications
 * when the listener connects or a MainService.RequestFetchNotificationMessageEvent arrives. The
 * posted and removed callbacks keep it current, finding existing entries through isDuplicated.
 * Every NotificationFetchMessageEvent carries the same list instance the service keeps mutating,
 * so subscribers see later changes too.
 */
package com.bridarex.on.display.amoled.free.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.bridarex.on.display.amoled.free.entity.LockNotifyModel;
import com.bridarex.on.display.amoled.free.utils.Ultility;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class NotificationService extends NotificationListenerService {
    /**
     * Set true in onCreate and false in onDestroy, so other code can read it to tell whether this
     * listener instance currently exists.
     */
    public static boolean isNotificationServiceRunning = false;
    /**
     * Ordered newest first; created in onCreate and recreated lazily by isDuplicated and
     * fetchNotification if ever null.
     */
    private ArrayList<LockNotifyModel> notifyModels;

    @Override
    public void onCreate() {
        super.onCreate();
        isNotificationServiceRunning = true;
        // Must stay paired with the unregister in onDestroy; without it onMessageEvent never
        // receives refresh requests.
        EventBus.getDefault().register(this);
        notifyModels = new ArrayList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Ultility.log("Notification onStartCommand");
        // START_STICKY asks the system to recreate the service if it is killed after a start
        // request.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isNotificationServiceRunning = false;
        EventBus.getDefault().unregister(this);
        Ultility.log("Notification onDestroy");
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Ultility.log("Notification onListenerConnected");
        // Rebuilds the list from the system before announcing it, so subscribers get a full
        // snapshot on every connection.
        fetchNotification();
        EventBus.getDefault().post(new NotificationFetchMessageEvent(notifyModels));
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // add to list notification
        LockNotifyModel lockNotifyModel = parseNotification(sbn);
        // An update to a stored notification replaces it at the same index, keeping its place; a
        // new one goes to index 0 so the list stays newest first.
        int duplicateIndex = isDuplicated(sbn);
        if (duplicateIndex < 0) {
            notifyModels.add(0, lockNotifyModel);
        } else {
            //overwrite
            notifyModels.remove(duplicateIndex);
            notifyModels.add(duplicateIndex, lockNotifyModel);
        }
        EventBus.getDefault().post(new NotificationFetchMessageEvent(notifyModels));
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // remove from list notification
        int duplicateIndex = isDuplicated(sbn);
        // Removal of a notification that was never stored changes nothing and posts no event.
        if (duplicateIndex >= 0) {
            notifyModels.remove(duplicateIndex);
            EventBus.getDefault().post(new NotificationFetchMessageEvent(notifyModels));
        }
    }

    /**
     * Finds the index of an already stored notification matching the given one, or -1.
     */
    private int isDuplicated(StatusBarNotification sbn) {
        if (notifyModels != null) {
            for (int i = 0; i < notifyModels.size(); i++) {
                // Below API 21 no key is stored, so a match needs the same id, package and tag,
                // and TextUtils.equals treats two null tags as equal. From API 21 on, only the key
                // is compared. This mirrors which identifier parseNotification fills in on each
                // API level.
                if (Build.VERSION.SDK_INT < 21 ? notifyModels.get(i).getIdNoty() == sbn.getId() && sbn.getPackageName().equals(notifyModels.get(i).getPkg()) && TextUtils.equals(sbn.getTag(), notifyModels.get(i).getTagNoty()) : notifyModels.get(i).getKeyNoty().equals(sbn.getKey())) {
                    return i;
                }
            }
            return -1;
        } else {
            notifyModels = new ArrayList<LockNotifyModel>();
            return -1;
        }

    }

    /**
     * parse notification model
     */
    private LockNotifyModel parseNotification(StatusBarNotification sbn) {
        LockNotifyModel model = new LockNotifyModel();
        // These fields are set before the try block, so they survive even if reading extras or
        // loading the icon throws.
        model.setPendingIntent(sbn.getNotification().contentIntent);
        model.setTime(sbn.getPostTime());
        model.setTagNoty(sbn.getTag());
        model.setPkg(sbn.getPackageName());
        if (Build.VERSION.SDK_INT < 21) {
            model.setIdNoty(sbn.getId());
        } else {
            model.setKeyNoty(sbn.getKey());
        }
        model.setClearable(sbn.isClearable());
        // get title, text
        try {
            if (sbn.getNotification() != null && sbn.getNotification().extras != null) {
                model.setMessage(sbn.getNotification().extras.getString(Notification.EXTRA_TEXT));
                model.setTitle(sbn.getNotification().extras.getString(Notification.EXTRA_TITLE));
                Drawable icon;

                PackageManager pm = getApplicationContext().getPackageManager();
                ApplicationInfo ai;
                try {
                    ai = pm.getApplicationInfo(sbn.getPackageName(), 0);
                } catch (final PackageManager.NameNotFoundException e) {
                    ai = null;
                }
                // A package the PackageManager cannot find gets the fixed label "(Unknown
                // application)".
                final String applicationName = (String) (ai != null ? pm.getApplicationLabel(ai) : "(Unknown application)");

                model.setAppName(applicationName);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // read the notification's Icon objects
                    final Icon iconSmall = sbn.getNotification().getSmallIcon();
                    final Icon iconLarge = sbn.getNotification().getLargeIcon();

                    // Icon lookup order on API 23+: the small icon, then the large icon, then the
                    // small-icon resource id from extras, resolved against a context of the
                    // posting package.
                    if (iconSmall != null)
                        icon = iconSmall.loadDrawable(getBaseContext());
                    else if (iconLarge != null)
                        icon = iconLarge.loadDrawable(getBaseContext()); // some apps don't fill iconSmall
                    else { // fall back to the icon resource id of the posting package
                        final int iconShown = sbn.getNotification().extras.getInt(Notification.EXTRA_SMALL_ICON);
                        final Context remotePackageContext = getBaseContext().createPackageContext(sbn.getPackageName(), 0);
                        icon = ContextCompat.getDrawable(remotePackageContext, iconShown);
                    }
                } else { // load the icon resource id from the posting package
                    final int iconShown = sbn.getNotification().extras.getInt(Notification.EXTRA_SMALL_ICON);
                    final Context remotePackageContext = getBaseContext().createPackageContext(sbn.getPackageName(), 0);
                    icon = ContextCompat.getDrawable(remotePackageContext, iconShown);
                }
                model.setIconDrawable(icon);
            }
        } catch (Exception e) {
            // Any failure, including createPackageContext throwing, leaves the fields not yet
            // reached unset, and the partly filled model is still returned.
            e.printStackTrace();
        }
        return model;
    }

    /**
     * method to get status bar notification
     */
    private void fetchNotification() {
        if (notifyModels == null) {
            notifyModels = new ArrayList<>();
        }

        // The list is cleared rather than replaced, so any earlier NotificationFetchMessageEvent,
        // which holds this same list, sees it emptied and refilled.
        notifyModels.clear();
        StatusBarNotification[] notifications = getActiveNotifications();
        if (notifications != null) {
            for (StatusBarNotification sbn : notifications) {
                LockNotifyModel model = parseNotification(sbn);
                // Inserting each at index 0 reverses the order returned by getActiveNotifications:
                // for A, B, C the list becomes C, B, A.
                notifyModels.add(0, model);
            }
        }
    }

    /**
     * EventBus subscriber
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MainService.RequestFetchNotificationMessageEvent event) {
        // Runs on the main thread, as the subscription's thread mode sets. It reloads from the
        // system instead of using the incrementally kept list, then republishes.
        fetchNotification();
        EventBus.getDefault().post(new NotificationFetchMessageEvent(notifyModels));
    }

    /**
     * EventBus for notification data
     */
    public static class NotificationFetchMessageEvent {
        /**
         * Holds the service's own list, not a copy. It is package-private, so only classes in this
         * package can read it directly.
         */
        ArrayList<LockNotifyModel> notifyModels;

        public NotificationFetchMessageEvent(ArrayList<LockNotifyModel> notifyModels) {
            this.notifyModels = notifyModels;
        }
    }


}
