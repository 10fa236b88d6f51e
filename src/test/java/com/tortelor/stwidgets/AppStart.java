package com.tortelor.stwidgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.tortelor.stwidgets.Helpers.AppSettings;

import stubs.HubStandIn;
import stubs.PairingStandIn;
import stubs.PlayServicesStandIn;
import stubs.MessagingStandIn;
import stubs.PingStandIn;

/**
 * The README's start command: runs the app under Robolectric as a launcher does, with the hub
 * stand-in (stubs/) on 127.0.0.1 and the app pointed at it; taps the texts given in the system
 * property start.taps (comma-separated), then prints the activity now showing and the texts on its
 * screen (and on a dialog over it), writes target/screen.png and prints the stand-in's state.
 * In start.taps, "Hint=text" types text into the field with that hint; the README lists the other
 * taps (back, drawers, long-press, menu items, ...); a step that starts
 * with "@" is a host's part: "@Screen action" (the launcher opens the screen, e.g.
 * "@ModeTriggerActivity android.intent.action.CREATE_SHORTCUT"), "@shortcut" (the launcher taps the
 * shortcut that screen returned), "@addwidget Provider Screen" (the widget host adds a widget and
 * opens its configure screen), "@widget" (the widget shows and is tapped), "@tile N" (System UI
 * shows quick-settings tile N and it is tapped), "@push key=value ..." (Firebase hands the device a
 * data message, through the messaging stand-in, which gives the device its token at the start),
 * "@newtoken" (Firebase gives the device a new token), "@broadcast action" (the system sends the
 * broadcast and starts the services the app asks for), "@wait text" (the screen shows a server's
 * reply holding the text). Class names are relative to the app's package. The notifications shown
 * are printed too. "@tasker Screen setting|event" (Tasker opens the plug-in screen),
 * "@fire %var=value ..." (Tasker fires the saved action), "@event key=value ..." (the app asks
 * Tasker about a push message and Tasker queries the saved event).
 * The Play services host's part is done as well.
 * With start.tv=true it starts in TV mode on a TV's screen with
 * the pairing stand-in; with start.pair=true too, the user enters the code the TV shows on the
 * pairing page before the taps.
 * Not a test (surefire does not pick up this name); run by `mvn -B -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlayServicesStandIn.class, qualifiers = "w1080dp-h1920dp")
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        boolean tv = Boolean.getBoolean("start.tv");
        messaging = MessagingStandIn.start();
        try (HubStandIn hub = HubStandIn.start(); PingStandIn ping = PingStandIn.start(messaging);
             PairingStandIn pairing = tv ? PairingStandIn.start(hub) : null) {
            System.out.println("Hub stand-in at " + hub.baseUrl());
            AppDriver.useHub(hub);
            AppDriver.usePing(ping);
            if (tv) {
                System.out.println("TV mode; pairing stand-in at " + pairing.baseUrl());
                RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-xhdpi");
                AppDriver.usePairing(pairing);
                AppSettings.getInstance(RuntimeEnvironment.getApplication()).setTelevisionMode(true);
            }
            // As Firebase does at the app's first start
            String token = messaging.newToken();
            System.out.println("Messaging stand-in: the device's token is " + token);
            AppDriver.playServices(token);
            AppDriver driver = new AppDriver();
            driver.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            if (tv && Boolean.getBoolean("start.pair")) {
                System.out.println("Pairing: the user enters the code the TV shows");
                driver.pairTv(pairing);
            }
            for (String text : System.getProperty("start.taps", "").split(",")) {
                if (text.trim().startsWith("@")) {
                    host(driver, text.trim().substring(1).split(" "));
                } else if (text.contains("=") && !text.trim().startsWith("slide:")) {
                    System.out.println("Type: " + text.trim());
                    driver.enter(text.substring(0, text.indexOf('=')).trim(), text.substring(text.indexOf('=') + 1));
                } else if (!text.trim().isEmpty()) {
                    System.out.println("Tap: " + text.trim());
                    String tap = text.trim();
                    if (tap.equals("back"))
                        driver.back();
                    else if (tap.equals("drawer:close"))
                        driver.closeDrawers();
                    else if (tap.startsWith("drawer:"))
                        driver.openDrawer(tap.equals("drawer:end") ? Gravity.END : Gravity.START);
                    else if (tap.startsWith("long:"))
                        driver.longPress(tap.substring(5));
                    else if (tap.startsWith("menu:"))
                        driver.menu(tap.substring(5));
                    else if (tap.startsWith("slide:"))
                        driver.slide(tap.substring(6, tap.lastIndexOf('=')), Integer.parseInt(tap.substring(tap.lastIndexOf('=') + 1)));
                    else if (tap.startsWith("#"))
                        driver.tap(driver.current().getResources().getIdentifier(tap.substring(1), "id", driver.current().getPackageName()));
                    else if (tap.contains(">"))
                        driver.tapIn(tap.substring(0, tap.indexOf('>')), tap.substring(tap.indexOf('>') + 1));
                    else
                        driver.tap(tap);
                }
            }
            if (tv)
                driver.idle(1000);
            if (tv && driver.current() instanceof com.tortelor.stwidgets.tv.TVSetup)
                System.out.println("Pairing code: " + driver.pairingCode());
            if (ShadowToast.getLatestToast() != null)
                System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
            for (Intent outside : driver.startedOutside)
                System.out.println("Started outside the app: " + outside);
            for (Notification shown : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
                System.out.println("Notification: " + shown.extras.getCharSequence(Notification.EXTRA_TEXT));
            show(driver.current());
            System.out.println("Hub stand-in now:\n" + hub.describe());
        }
    }

    private MessagingStandIn messaging;
    private Activity hostScreen;
    private int widget;
    private TaskerHost tasker;

    @SuppressWarnings("unchecked")
    private static <T> Class<? extends T> appClass(String name) throws ClassNotFoundException {
        return (Class<? extends T>) Class.forName("com.tortelor.stwidgets." + name);
    }

    /** The host's part that a step starting with "@" names (see the class comment). */
    private void host(AppDriver driver, String[] step) throws Exception {
        if (step[0].equals("shortcut")) {
            System.out.println("Launcher: tapped the shortcut " + driver.tapShortcut(hostScreen));
        } else if (step[0].equals("addwidget")) {
            System.out.println("Widget host: adds a " + step[1]);
            widget = driver.addWidget(appClass(step[1]), appClass(step[2]));
        } else if (step[0].equals("widget")) {
            System.out.println("Widget host: the widget shows " + AppDriver.texts(AppDriver.widgetHost().getViewFor(widget)) + "; tapped");
            driver.tapWidget(widget);
        } else if (step[0].equals("push")) {
            Map<String, String> data = new LinkedHashMap<>();
            for (int i = 1; i < step.length; i++)
                data.put(step[i].substring(0, step[i].indexOf('=')), step[i].substring(step[i].indexOf('=') + 1));
            System.out.println("Messaging stand-in: sends " + data + " to the device");
            int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
            messaging.send(messaging.token(), data);
            driver.settle();
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            for (Intent broadcast : sent.subList(before, sent.size()))
                System.out.println("App broadcasts: " + broadcast.getAction() + " " + broadcast.getExtras());
        } else if (step[0].equals("newtoken")) {
            System.out.println("Messaging stand-in: the device's new token is " + messaging.newToken());
            driver.settle();
        } else if (step[0].equals("broadcast")) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(step[1]).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
            driver.settle();
            System.out.println("System: sent " + step[1] + "; services started: " + driver.runStartedServices());
        } else if (step[0].equals("wait")) {
            driver.waitFor(String.join(" ", step).substring(5));
        } else if (step[0].equals("tasker")) {
            System.out.println("Tasker: opens " + step[1] + " for a new " + step[2]);
            tasker = new TaskerHost(driver, TaskerHost.ALL_CAPABILITIES);
            tasker.open(appClass(step[1]), step[2].equals("event") ? TaskerHost.EDIT_EVENT : TaskerHost.EDIT_SETTING);
        } else if (step[0].equals("fire")) {
            Map<String, String> variables = new HashMap<>();
            for (int i = 1; i < step.length; i++)
                variables.put(step[i].split("=")[0], step[i].split("=")[1]);
            System.out.println("Tasker: fired the saved action; the app answered " + TaskerHost.describe(tasker.fire(variables)));
        } else if (step[0].equals("event")) {
            String[] data = String.join("=", Arrays.copyOfRange(step, 1, step.length)).split("=");
            System.out.println("Tasker: asked the saved event about the push; the app answered " + TaskerHost.describe(tasker.ask(tasker.query(data))));
        } else if (step[0].equals("tile")) {
            System.out.println("System UI: tapped the tile showing " + driver.tapTile(appClass("quicksettings.Tile" + step[1])));
        } else {
            System.out.println("Launcher: opens " + step[0] + " with " + step[1]);
            hostScreen = driver.launch(appClass(step[0]), new Intent(step[1]));
        }
    }

    private static void show(Activity showing) throws Exception {
        System.out.println("Activity showing: " + showing.getClass().getName());
        View root = showing.getWindow().getDecorView();
        boolean tv = Boolean.getBoolean("start.tv");
        root.measure(View.MeasureSpec.makeMeasureSpec(tv ? 1920 : 1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(tv ? 1080 : 1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, tv ? 1920 : 1080, tv ? 1080 : 1920);
        System.out.println("Texts on the screen:");
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog on top:");
            printTexts(dialog.getWindow().getDecorView());
        }

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
