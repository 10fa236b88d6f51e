/*
 * Static helpers for user-facing output: feedback emails sent through a chooser, alert and web
 * dialogs, and notifications. The sendFeedback variants all funnel into sendFeedbackEmail, passing
 * null for the parts they do not supply. Each method that posts a notification calls
 * createNotificationChannel first, so the builder has a channel ID on Android O and later.
 * showNotificationWithIntent returns the ID it posted under, which cancelNotification takes to
 * remove it.
 */
package com.tortelor.stwidgets.Helpers;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.NotificationCompat;

import com.tortelor.stwidgets.MainActivity;
import com.tortelor.stwidgets.NavigationDrawerFragment;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.WidgetKind;

import java.util.ArrayList;
import java.util.Random;

import timber.log.Timber;

public class UiHelper {

    /**
     * Default subject from resources, with no attachment and no body.
     */
    public static void sendFeedback(Context ctx) {
        sendFeedbackEmail(ctx, null, null, null);
    }

    public static void sendFeedbackAttachment(Context ctx, Uri logFileUri) {
        sendFeedbackWithAttachment(ctx, null, logFileUri);
    }

    /**
     * Wraps the single URI in a list because sendFeedbackEmail puts EXTRA_STREAM as an ArrayList;
     * a null attachment is still added as one element.
     */
    public static void sendFeedbackWithAttachment(Context ctx, String emailSubject, Uri attachment) {
        final ArrayList<Uri> attachments = new ArrayList<Uri>();
        attachments.add(attachment);
        sendFeedbackEmail(ctx, emailSubject, attachments, null);
    }

    public static void sendFeedbackWithText(Context ctx, String emailSubject, String bodyText) {
        sendFeedbackEmail(ctx, emailSubject, null, bodyText);
    }

    public static void sendFeedbackWithAttachments(Context ctx, String emailSubject, ArrayList<Uri> attachments) {
        sendFeedbackEmail(ctx, emailSubject, attachments, null);
    }

    /**
     * A null subject falls back to R.string.feedback_email_subject, a null body adds no
     * EXTRA_TEXT, and null attachments add no EXTRA_STREAM. The chooser lets the user pick the
     * sending app.
     */
    public static void sendFeedbackEmail(Context ctx, String emailSubject, ArrayList<Uri> attachments, String bodyText) {
        // ACTION_SEND_MULTIPLE is used even without attachments, so every variant builds the same
        // intent shape.
        Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ctx.getString(R.string.feedback_email_mailto)});
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject == null ? ctx.getString(R.string.feedback_email_subject) : emailSubject);
        if(bodyText != null) intent.putExtra(Intent.EXTRA_TEXT, bodyText);

        if (attachments != null) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        }
        ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.send_email)));
    }

    public static void showAlert(Context ctx, String msg) {
        // With a null listener the OK button only closes the dialog.
        UiHelper.showAlertWithListener(ctx, msg, null);
    }

    /**
     * The dialog is shown immediately, so ctx must be able to host a window, such as an Activity.
     */
    public static void showAlertWithListener(Context ctx, String msg, DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg);
        builder.setNeutralButton("OK", listener);
        Timber.tag("Feedback").d("Showing alert dialog: %s", msg);
        builder.create().show();
    }

    /**
     * Takes the ID returned by showNotificationWithIntent; does nothing if the notification
     * manager is unavailable.
     */
    public static void cancelNotification(Context ctx, int notificationRef) {
        final NotificationManager notificationManager = (NotificationManager)(ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        if(notificationManager != null) {
            notificationManager.cancel(notificationRef);
        }
    }

    /**
     * Returns "st_general_notifications" on Android O and later, and null below O, where
     * NotificationCompat ignores the channel. Calling it before every notification is fine because
     * creating a channel that already exists keeps the user's settings for it.
     */
    public static String createNotificationChannel(Context context) {
        // NOTE: We must create the notification channel if we are building on Android O+
        String channelId = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = "st_general_notifications";

            CharSequence name = "General Notifications"; // i18n
            // Low importance posts without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("st_general_notifications", name, importance);
            // On a secure lock screen only the notification's existence is shown, not its text.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if(mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
        return channelId;
    }

    public static int showNotification(Context ctx, String msg) {
        // -1 asks for a random ID, so each call posts a separate notification.
        return showNotificationWithId(ctx, msg, -1);
    }

    public static int showNotificationWithId(Context ctx, String msg, int notificationId) {
        return showNotificationWithIntent(ctx, msg, notificationId, null);
    }

    /**
     * Posts msg as both short and expanded text, with an optional tap action, and returns the ID
     * actually used.
     */
    public static int showNotificationWithIntent(Context ctx, String msg, int notificationId, PendingIntent contentIntent) {
        String notificationChannelId = createNotificationChannel(ctx);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx, notificationChannelId);
        mBuilder.setSmallIcon(R.drawable.ic_notification_icon);
        mBuilder.setContentTitle(ctx.getString(R.string.app_name));
        mBuilder.setContentText(msg);
        mBuilder.setTicker(msg);
        NotificationCompat.BigTextStyle mStyle = new NotificationCompat.BigTextStyle();
        mStyle.bigText(msg);
        mBuilder.setStyle(mStyle);
        Timber.tag("Feedback").d("Showing notification: %s", msg);
        final NotificationManager notificationManager = (NotificationManager)(ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        // Example: showNotification passes -1, which is replaced here by Random.nextInt(), any int
        // value. A caller that wants to update or cancel the notification must keep the returned
        // ID.
        if(notificationId == -1) notificationId = new Random().nextInt(); // reassign to a random number
        if (contentIntent != null){
            mBuilder.setContentIntent(contentIntent);
        }
        if(notificationManager != null) {
            notificationManager.notify(notificationId, mBuilder.build());
        }
        return notificationId;
    }

    /**
     * Shows the page without a title and with only the Close button.
     */
    public static void showWebPage(Context ctx, String url) {
        UiHelper.showWebDialog(ctx, url, null, null);
    }

    public static void showWebDialog(Context ctx, String url, String title, DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        if (title != null) builder.setTitle(title);
        WebView web = new WebView(ctx);
        web.loadUrl(url);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView web, String url) {
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    web.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else if(url != null && url.startsWith("mailto:")) {
                    web.getContext().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                } else {
                    web.loadUrl(url);
                }
                return true;
            }
        });
        builder.setView(web);
        // The OK button appears only when a listener is supplied.
        if (listener != null) {
            builder.setPositiveButton(ctx.getString(R.string.ok), listener);
        }
        // Close is always present and just dismisses the dialog.
        builder.setNegativeButton(ctx.getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public static void showTrialStartedNotification(Context context, WidgetKind widgetKind) {
        // WIDGETS picks the widgets text and drawer entry; any other kind picks the Tasker ones.
        String text = context.getString(widgetKind.equals(WidgetKind.WIDGETS) ? R.string.widgets_trial_started : R.string.tasker_trial_started);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("selected_navigation_drawer_position",
                (widgetKind.equals(WidgetKind.WIDGETS) ? NavigationDrawerFragment.DrawerItem.Widgets
                    : NavigationDrawerFragment.DrawerItem.Tasker).index);
        // The action differs per kind. PendingIntents match on the action but not on extras, so
        // the two kinds do not share one PendingIntent under request code 0.
        notificationIntent.setAction(widgetKind.value);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with
        // these.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String notificationChannelId = createNotificationChannel(context);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);
        builder.setContentTitle(context.getString(R.string.trial_name));
        builder.setContentText(text);
        builder.setTicker(text);
        builder.setSmallIcon(R.drawable.ic_action_action_alarm);
        builder.setContentIntent(contentIntent);
        // Tapping the notification also removes it.
        builder.setAutoCancel(true);
        // The fixed ID makes a later trial notification replace the earlier one.
        if (nm != null) nm.notify(8008, builder.build()); // TODO: notification ID is hard coded
    }
}
