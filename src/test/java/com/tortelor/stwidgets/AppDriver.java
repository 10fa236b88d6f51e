package com.tortelor.stwidgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.tortelor.stwidgets.GCM.GcmHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import stubs.HubStandIn;
import stubs.PlayServicesStandIn;

/**
 * Runs the app under Robolectric as a person and the device would: starts activities as the system
 * does, taps texts on the screen, runs background tasks to their end, and does the browser's part
 * of the sign-in page against the hub stand-in. Used by the tests and by the start command.
 */
public class AppDriver {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Intents the app started that no activity of the app takes (e-mail choosers, …). */
    public final List<Intent> startedOutside = new ArrayList<>();
    private Activity signInShown;

    public AppDriver() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Points the app at the hub stand-in, as the hub_base_url setting does. */
    public static void useHub(HubStandIn hub) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("hub_base_url", hub.baseUrl()).commit();
    }

    /**
     * Does the Play services host's part (with stubs.PlayServicesStandIn): its package is installed,
     * and the messaging service has stored the registration id its token gave.
     */
    public static void playServices(String registrationId) {
        PackageInfo services = new PackageInfo();
        services.packageName = PlayServicesStandIn.SERVICES_PACKAGE;
        services.applicationInfo = new ApplicationInfo();
        services.applicationInfo.packageName = services.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(services);
        GcmHelper.storeRegistrationId(RuntimeEnvironment.getApplication(), registrationId);
    }

    /** Signs in through the client as the sign-in screen does, with the page's code. */
    public static void signIn(HubStandIn hub) throws Exception {
        useHub(hub);
        SmartThingsClient client = new SmartThingsClient(RuntimeEnvironment.getApplication());
        HttpURLConnection connection = (HttpURLConnection) new URL(client.getAuthorizeUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        String code = android.net.Uri.parse(connection.getHeaderField("Location")).getQueryParameter("code");
        connection.disconnect();
        client.exchangeCodeForToken(code);
        client.fetchEndpoints();
    }

    public Activity launch(Class<? extends Activity> type, Intent intent) {
        stack.push(Robolectric.buildActivity(type, intent).setup());
        settle();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** The window on top: a dialog that is showing, else the current activity's. */
    public View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
    }

    /** Taps the visible text (or icon description) on the current screen. */
    public void tap(String text) {
        View view = find(screen(), text);
        if (view == null && tapListItem(screen(), text)) {
            settle();
            return;
        }
        click(need(view, text));
    }

    /** Taps the text (or icon description) inside the list row that reads the row text. */
    public void tapIn(String row, String text) {
        click(need(find(rowOf(row), text), text));
    }

    /** Taps the view with the id (a button that shows no text). */
    public void tap(int id) {
        current().findViewById(id).performClick();
        settle();
    }

    /** Drags the seek bar in the list row that reads the row text to the value and lets go. */
    public void slide(String row, int value) {
        SeekBar bar = find(rowOf(row), SeekBar.class);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(value);
        listener.onProgressChanged(bar, value, true);
        listener.onStopTrackingTouch(bar);
        settle();
    }

    private void click(View view) {
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            ViewParent parent = child.getParent();
            // A clickable view under the finger takes the tap before the list row it sits in.
            if (parent instanceof RecyclerView || child.isClickable()) {
                child.performClick();
                break;
            }
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                break;
            }
        }
        settle();
    }

    /** The list row that shows the text. */
    public View rowOf(String text) {
        View view = need(find(screen(), text), text);
        while (!(view.getParent() instanceof AdapterView))
            view = (View) view.getParent();
        return view;
    }

    private View need(View view, String text) {
        if (view == null)
            throw new AssertionError("No \"" + text + "\" on " + current().getClass().getSimpleName() + ": " + texts(screen()));
        return view;
    }

    /** Long-presses the visible text on the current screen, which opens its context menu. */
    public void longPress(String text) {
        View view = need(find(screen(), text), text);
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.isLongClickable()) {
                child.performLongClick();
                break;
            }
            if (child.getParent() instanceof AdapterView) {
                ((AdapterView<?>) child.getParent()).showContextMenuForChild(child);
                break;
            }
        }
        settle();
    }

    /** Picks the item of the action bar's menu, shown or in the overflow, with the title. */
    public void menu(String title) {
        Menu menu = find(current().getWindow().getDecorView(), Toolbar.class).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                settle();
                return;
            }
        }
        throw new AssertionError("No menu item \"" + title + "\" on " + current().getClass().getSimpleName());
    }

    /** Swipes the drawer in from the screen's edge (Gravity.START or Gravity.END). */
    public void openDrawer(int gravity) {
        ((DrawerLayout) current().findViewById(R.id.drawer_layout)).openDrawer(gravity);
        settle();
    }

    /** Taps the dimmed screen beside the open drawers, which closes them. */
    public void closeDrawers() {
        ((DrawerLayout) current().findViewById(R.id.drawer_layout)).closeDrawers();
        settle();
    }

    /** Presses the device's Back key. */
    public void back() {
        current().onBackPressed();
        settle();
    }

    /** Follows started and finished activities and runs queued work until the app is idle. */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            // A second passes, as between a person's taps, and a frame is drawn, so a sliding
            // drawer comes to rest.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (current() != null) {
                frame(current().getWindow().getDecorView());
                ShadowLooper.idleMainLooper();
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = appActivity(next);
                if (type == null) {
                    startedOutside.add(next);
                } else {
                    if (!stack.isEmpty())
                        stack.peek().pause().stop();
                    stack.push(Robolectric.buildActivity(type, next).setup());
                }
                continue;
            }
            if (current() != null && current().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty())
                    stack.peek().restart().start().resume();
                continue;
            }
            if (current() instanceof OAuthActivity && current() != signInShown) {
                signInShown = current();
                signInPage();
                continue;
            }
            return;
        }
    }

    /** Runs the scrolling a drawn frame runs. */
    private static void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                frame(((ViewGroup) view).getChildAt(i));
    }

    /** The browser's part: loads the sign-in page and hands its redirect to the page's client. */
    private void signInPage() {
        WebView web = current().findViewById(R.id.web_oauth);
        String url = shadowOf(web).getLastLoadedUrl();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            String redirect = connection.getHeaderField("Location");
            connection.disconnect();
            if (redirect != null)
                web.getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        } catch (Exception e) {
            throw new AssertionError("Sign-in page " + url, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> appActivity(Intent intent) {
        if (intent.getComponent() == null)
            return null;
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Taps the row of a visible list whose item reads the text, laid out or not. */
    private static boolean tapListItem(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return false;
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                    list.performItemClick(null, i, list.getItemIdAtPosition(i));
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                if (tapListItem(group.getChildAt(i), text))
                    return true;
        }
        return false;
    }

    /** The visible texts under the view, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                texts.addAll(texts(group.getChildAt(i)));
        }
        return texts;
    }

    /** The first view of the type under the view. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view.getContentDescription() != null && text.contentEquals(view.getContentDescription()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
