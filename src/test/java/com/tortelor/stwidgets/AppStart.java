package com.tortelor.stwidgets;

import android.app.Activity;
import android.app.Dialog;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.HubStandIn;
import stubs.PlayServicesStandIn;

/**
 * The README's start command: runs the app under Robolectric as a launcher does, with the hub
 * stand-in (stubs/) on 127.0.0.1 and the app pointed at it; taps the texts given in the system
 * property start.taps (comma-separated; the README lists the other taps: back, drawers, long-press,
 * menu items, ...), then prints the activity now showing and the texts on its screen (and on a
 * dialog over it), and writes target/screen.png. The Play services host's part is done as well.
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
        try (HubStandIn hub = HubStandIn.start()) {
            System.out.println("Hub stand-in at " + hub.baseUrl());
            AppDriver.useHub(hub);
            AppDriver.playServices("start-device");
            AppDriver driver = new AppDriver();
            driver.launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            for (String text : System.getProperty("start.taps", "").split(",")) {
                if (!text.trim().isEmpty()) {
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
            if (ShadowToast.getLatestToast() != null)
                System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
            for (Intent outside : driver.startedOutside)
                System.out.println("Started outside the app: " + outside);
            show(driver.current());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View root = dialog.getWindow().getDecorView();
                root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.AT_MOST));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
                System.out.println("Dialog showing over it:");
                printTexts(root);
            }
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
