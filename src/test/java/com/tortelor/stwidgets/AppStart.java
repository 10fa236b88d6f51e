package com.tortelor.stwidgets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import stubs.HubStandIn;

/**
 * The README's start command: runs the app under Robolectric as a launcher does, with the hub
 * stand-in (stubs/) on 127.0.0.1 and the app pointed at it; taps the texts given in the system
 * property start.taps (comma-separated), then prints the activity now showing and the texts on its
 * screen, writes target/screen.png and prints the stand-in's state.
 * In start.taps, "Hint=text" types text into the field with that hint, and a step that starts
 * with "@" is a host's part: "@Screen action" (the launcher opens the screen, e.g.
 * "@ModeTriggerActivity android.intent.action.CREATE_SHORTCUT"), "@shortcut" (the launcher taps the
 * shortcut that screen returned), "@addwidget Provider Screen" (the widget host adds a widget and
 * opens its configure screen), "@widget" (the widget shows and is tapped), "@tile N" (System UI
 * shows quick-settings tile N and it is tapped), "@tasker Screen setting|event" (Tasker opens the
 * plug-in screen), "@fire %var=value ..." (Tasker fires the saved action), "@event key=value ..."
 * (the app asks Tasker about a push message and Tasker queries the saved event).
 * Class names are relative to the app's package.
 * Not a test (surefire does not pick up this name); run by `mvn -B -q test-compile exec:exec`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        try (HubStandIn hub = HubStandIn.start()) {
            System.out.println("Hub stand-in at " + hub.baseUrl());
            AppDriver.useHub(hub);
            AppDriver driver = new AppDriver();
            driver.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            for (String text : System.getProperty("start.taps", "").split(",")) {
                if (text.trim().startsWith("@")) {
                    host(driver, text.trim().substring(1).split(" "));
                } else if (text.contains("=")) {
                    System.out.println("Type: " + text.trim());
                    driver.enter(text.substring(0, text.indexOf('=')).trim(), text.substring(text.indexOf('=') + 1));
                } else if (!text.trim().isEmpty()) {
                    System.out.println("Tap: " + text.trim());
                    driver.tap(text.trim());
                }
            }
            for (Intent outside : driver.startedOutside)
                System.out.println("Started outside the app: " + outside);
            show(driver.current());
            System.out.println("Hub stand-in now:\n" + hub.describe());
        }
    }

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
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Texts on the screen:");
        printTexts(root);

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
