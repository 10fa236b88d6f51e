package com.tortelor.stwidgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.quicksettings.TileService;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.leanback.widget.ImageCardView;
import androidx.recyclerview.widget.RecyclerView;

import com.tortelor.stwidgets.GCM.GcmHelper;
import com.tortelor.stwidgets.tv.TVSetup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubs.HubStandIn;
import stubs.PairingStandIn;
import stubs.PlayServicesStandIn;
import stubs.PingStandIn;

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
    private int lastWidgetId;
    /** Activities started for a result (by controller, which a recreated activity keeps), with the request that started them. */
    private final Map<ActivityController<? extends Activity>, ShadowActivity.IntentForResult> forResult = new HashMap<>();
    private ShadowActivity.PermissionsRequest permissionAnswered;

    /** Activities started by earlier drivers, which Robolectric leaves alive after their test. */
    private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /** Ends what earlier tests left running, as a new process of the app would start clean. */
    public AppDriver() {
        for (ActivityController<? extends Activity> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // Already ended.
            }
        }
        started.clear();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private ActivityController<? extends Activity> start(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller;
    }

    /** Points the app at the hub stand-in, as the hub_base_url setting does. */
    public static void useHub(HubStandIn hub) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("hub_base_url", hub.baseUrl()).commit();
    }

    /** Points the TV pairing at its stand-in, as the tv_pair_url setting does. */
    public static void usePairing(PairingStandIn pairing) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("tv_pair_url", pairing.baseUrl()).commit();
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

    /** Points the push events screen at the ping stand-in, as the ping_base_url setting does. */
    public static void usePing(PingStandIn ping) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("ping_base_url", ping.baseUrl()).commit();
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

    /** Signs in from Settings as a new user does, which also caches every location's items. */
    public static void signInFromSettings(HubStandIn hub) {
        useHub(hub);
        AppDriver driver = new AppDriver();
        driver.launch(MainActivity.class, new Intent());
        driver.tap("Settings");
        driver.tap("Authorize things");
    }

    public Activity launch(Class<? extends Activity> type, Intent intent) {
        stack.push(start(type, intent));
        settle();
        return current();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Taps the visible text on the current screen, or on the dialog it shows. */
    public void tap(String text) {
        if (text.equals("Allow") && allowPermissions())
            return;
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = (dialog != null && dialog.isShowing() ? dialog.getWindow() : current().getWindow()).getDecorView();
        View view = find(screen, text);
        if (view == null)
            view = find(screen = current().getWindow().getDecorView(), text);
        for (View list = find(screen, v -> v instanceof RecyclerView); view == null && list != null && list.canScrollVertically(1); view = find(screen, text)) {
            list.scrollBy(0, list.getHeight() / 2);
            ShadowLooper.idleMainLooper();
        }
        if (view == null && tapListItem(screen, text)) {
            settle();
            return;
        }
        click(need(view, text));
    }

    /** The window on top: a dialog that is showing, else the current activity's. */
    public View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : current().getWindow().getDecorView();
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

    private View need(View view, String text) {
        if (view == null)
            throw new AssertionError("No \"" + text + "\" on " + current().getClass().getSimpleName() + ": " + texts(screen()));
        return view;
    }

    /** Types the text into the visible field showing that hint. */
    public void enter(String hint, String text) {
        EditText field = (EditText) find(current().getWindow().getDecorView(),
                v -> v instanceof EditText && hint.contentEquals(String.valueOf(((EditText) v).getHint())));
        if (field == null)
            throw new AssertionError("No field \"" + hint + "\" on " + current().getClass().getSimpleName());
        field.setText(text);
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
        DrawerLayout layout = current().findViewById(R.id.drawer_layout);
        // A swipe does not open a locked drawer.
        if (layout.getDrawerLockMode(gravity) == DrawerLayout.LOCK_MODE_UNLOCKED)
            layout.openDrawer(gravity);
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

    /** The system's permission prompt: grants what the current screen asked for last, if unanswered. */
    private boolean allowPermissions() {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request == null || request == permissionAnswered)
            return false;
        permissionAnswered = request;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        settle();
        return true;
    }

    /** Follows started and finished activities and runs queued work until the app is idle. */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            ShadowLooper.idleMainLooper();
            if (current() != null && find(current().getWindow().getDecorView(), DrawerLayout.class) != null) {
                // A second passes, as between a person's taps, and a frame is drawn, so a sliding
                // drawer comes to rest.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                frame(current().getWindow().getDecorView());
                ShadowLooper.idleMainLooper();
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                ShadowActivity.IntentForResult request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
                Class<? extends Activity> type = appActivity(next);
                if (type == null) {
                    startedOutside.add(next);
                } else {
                    if (!stack.isEmpty())
                        stack.peek().pause().stop();
                    stack.push(start(type, next));
                    if (request != null && request.requestCode >= 0)
                        forResult.put(stack.peek(), request);
                }
                continue;
            }
            if (current() != null && current().isFinishing()) {
                Activity finished = current();
                ActivityController<? extends Activity> ended = stack.pop().pause().stop().destroy();
                if (!stack.isEmpty())
                    stack.peek().restart().start().resume();
                ShadowActivity.IntentForResult request = forResult.remove(ended);
                if (request != null && !stack.isEmpty())
                    shadowOf(current()).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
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

    /** Lets the time pass on the app's clock, running what falls due (delayed posts, animations). */
    public void idle(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            // A frame's pre-draw pass, which Robolectric's native graphics (the start command's) leaves out.
            current().getWindow().getDecorView().getViewTreeObserver().dispatchOnPreDraw();
        }
        settle();
    }

    /** Runs the app until the condition holds, while its sockets and HTTP callbacks deliver. */
    public void await(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 500)
                throw new AssertionError("Timed out on " + current().getClass().getSimpleName() + ": " + texts(current().getWindow().getDecorView()));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            settle();
        }
    }

    /** A reply from a server: runs the main thread until a text on the screen holds the text. */
    public void waitFor(String text) {
        await(() -> String.join("\n", texts(current().getWindow().getDecorView())).contains(text));
    }

    /** The code the TV's pairing screen shows, once it has come from the pairing server. */
    public String pairingCode() {
        await(() -> shownPairingCode() != null);
        return shownPairingCode();
    }

    /** The user's part of TV pairing: enters the code the TV shows on the pairing page. */
    public void pairTv(PairingStandIn pairing) {
        String code = pairingCode();
        if (!pairing.pair(code))
            throw new AssertionError("Pairing page refused " + code);
        await(() -> !(current() instanceof TVSetup));
    }

    private String shownPairingCode() {
        for (String text : texts(current().getWindow().getDecorView()))
            if (text.startsWith("And enter: ") && text.length() > "And enter: ".length())
                return text.substring("And enter: ".length());
        return null;
    }

    /** The system's part: starts the services the app asked to start; gives their class names. */
    public List<String> runStartedServices() throws ClassNotFoundException {
        List<String> services = new ArrayList<>();
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next).create().startCommand(0, 1);
            services.add(next.getComponent().getClassName());
        }
        settle();
        return services;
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
                    if (list instanceof AbsSpinner)
                        list.setSelection(i);
                    else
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

    // The hosts' parts: the launcher's, the widget host's and System UI's --------------------------

    /** Taps the shortcut the screen returned to the launcher; gives the shortcut's name. */
    public String tapShortcut(Activity screen) {
        Intent result = shadowOf(screen).getResultIntent();
        launch(ToggleThingActivity.class, result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
        return result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
    }

    /** Adds a widget of the provider: a new id bound to it, then its configure screen. */
    public int addWidget(Class<? extends AppWidgetProvider> provider, Class<? extends Activity> screen) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(RuntimeEnvironment.getApplication(), provider);
        int id = ++lastWidgetId;
        widgetHost().addBoundWidget(id, info);
        launch(screen, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        return id;
    }

    public static ShadowAppWidgetManager widgetHost() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    public void tapWidget(int id) {
        widgetHost().getViewFor(id).performClick();
        settle();
    }

    /** Shows the tile as System UI does when its panel opens and taps it; gives the label shown. */
    public String tapTile(Class<? extends TileService> type) {
        TileService tile = Robolectric.buildService(type).create().get();
        tile.onStartListening();
        tile.onClick();
        settle();
        return String.valueOf(tile.getQsTile().getLabel());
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

    private static View find(View view, String text) {
        // A leanback card shows its title only while it has focus.
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())
                || v.getContentDescription() != null && text.contentEquals(v.getContentDescription())
                || v instanceof ImageCardView && text.contentEquals(((ImageCardView) v).getTitleText()));
    }

    /** The first visible view under the view that matches. */
    private static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (match.test(view))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Runs the scrolling a drawn frame runs. */
    private static void frame(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                frame(((ViewGroup) view).getChildAt(i));
    }

    /** The first visible view of the type under the view. */
    public static <T extends View> T find(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }
}
