/*
 * Drives SingleActivity under Robolectric the way a remote-control user would. The constructor
 * starts a BackendServer. launch() builds the activity from a launcher intent, and key() and
 * type() feed D-pad events and text, each followed by settle() so the main looper and the app's
 * network threads catch up. logIn() and toProfileChooser() chain these steps into the login flow,
 * with waitFor() polling the screen texts that collect() gathers. The controller field is shared
 * state that activity() may swap for a relaunched instance, so callers should go through
 * activity(). snapshot() writes numbered PNG and text pairs into outDir, and close() tears the
 * activity down, resets global state and stops the server.
 */
package com.vallenex.itvfusion.tv.yourtv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.vallenex.android.ItvSession;

import stubs.backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a person at the TV does: the backend stand-in on 127.0.0.1, SingleActivity started
 * from the launcher intent, D-pad keys and typed text, and after each step a PNG of the screen and the
 * texts on it. Used by the start command (TryApp) and by the tests of the screens.
 */
public class AppDriver implements AutoCloseable {

    /**
     * Started in the constructor and stopped in close(); tests reach it to change what it answers,
     * as PurchaseJobTest does with setPaid.
     */
    public final BackendServer backend;
    /**
     * Null until launch(); replaced by activity() when the app relaunches itself, so later calls
     * go to the new instance.
     */
    public ActivityController<SingleActivity> controller;
    private final File outDir;
    /**
     * Counter for snapshot file prefixes; it is incremented before use, so the first shot of a
     * driver is 01.
     */
    private int shot;

    public AppDriver(int port, File outDir) throws IOException {
        // The server starts before anything else, so serverAddress() has a port to report as soon
        // as the driver exists.
        backend = new BackendServer().start(port);
        this.outDir = outDir;
    }

    /** The server address as the user types it on the server screen. */
    public String serverAddress() {
        return "http://127.0.0.1:" + backend.getPort();
    }

    /** Starts SingleActivity from the LEANBACK_LAUNCHER intent, as the TV's launcher does. */
    public SingleActivity launch() {
        // The class name is set explicitly, so the intent reaches SingleActivity without
        // Robolectric having to match the launcher intent filter.
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setClassName(RuntimeEnvironmentHolder.packageName(), SingleActivity.class.getName());
        // a TV has no touch mode: the focus is always on a view, as the D-pad moves it
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // setup() runs create, start, postCreate, resume and visible, so the window has views and
        // a focused field before the first settle.
        controller = Robolectric.buildActivity(SingleActivity.class, intent).setup();
        // Three seconds of real time let the first screen's network calls and animations finish
        // before the caller looks for the server field.
        settle(3000);
        return activity();
    }

    /**
     * From the start to Home, as the user goes: the server address (the stand-in's), account 2001 with
     * password demo, the first profile (Main), and the smart highlights onboarding declined if it shows.
     */
    public SingleActivity logIn() {
        return logIn(false);
    }

    /** As logIn(), with the smart highlights onboarding accepted (Yes) or declined (No) if it shows. */
    public SingleActivity logIn(boolean acceptSmartHighlights) {
        toProfileChooser();
        // Centre on the chooser picks the profile that holds the focus when the chooser opens.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Either outcome ends the wait: a profile's first login shows the onboarding before Home,
        // and otherwise Home appears directly.
        waitFor(() -> activity().getHomeFragment() != null || smartHighlightsOnboarding());
        if (smartHighlightsOnboarding()) {
            // the main profile's first login opens the smart highlights onboarding: paged to its end, declined
            for (int i = 0; i < 4; i++) {
                key(KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            waitFor(() -> shows("Do not show smart highlights"));
            // Down moves from the accept choice to the decline choice; without it, the centre
            // press below accepts.
            if (!acceptSmartHighlights) {
                key(KeyEvent.KEYCODE_DPAD_DOWN);
            }
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            // The prompt then shows a Dismiss button, which the second centre press closes.
            waitFor(() -> shows("Dismiss"));
            key(KeyEvent.KEYCODE_DPAD_CENTER);
        }
        // Fails with the visible texts, so a test that stops here shows which screen it reached
        // instead.
        if (!waitFor(() -> activity().getHomeFragment() != null)) {
            throw new IllegalStateException("no Home: " + texts());
        }
        // Lets Home's rows finish loading before the caller inspects them.
        settle(2000);
        return activity();
    }

    private boolean smartHighlightsOnboarding() {
        // Found by fragment tag, so the check does not depend on the prompt's wording.
        return activity().getSupportFragmentManager().findFragmentByTag("SmartHighlightsEndUserOptPrompt") != null;
    }

    /** The activity on screen: one that finished and relaunched itself is followed to its new instance. */
    /** Selects Home's menu row of this name (as the D-pad would reach it) and opens it with the centre key. */
    public void openHeader(String header) {
        // Walks every fragment and, for each BrowseSupportFragment, its adapter's rows; rows
        // without a header item are skipped.
        for (androidx.fragment.app.Fragment fragment : activity().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof androidx.leanback.app.BrowseSupportFragment) {
                androidx.leanback.app.BrowseSupportFragment browse = (androidx.leanback.app.BrowseSupportFragment) fragment;
                for (int i = 0; i < browse.getAdapter().size(); i++) {
                    androidx.leanback.widget.Row row = (androidx.leanback.widget.Row) browse.getAdapter().get(i);
                    if (row.getHeaderItem() != null && header.equals(row.getHeaderItem().getName())) {
                        // Selecting the row by position replaces a run of up and down presses; the
                        // half-second settle lets the selection and its focus change land before
                        // centre opens it.
                        browse.setSelectedPosition(i);
                        settle(500);
                        key(KeyEvent.KEYCODE_DPAD_CENTER);
                        return;
                    }
                }
            }
        }
        // Reached only when no row of any browse fragment carries this header name.
        throw new AssertionError("no header " + header);
    }

    /** From the start to the profile chooser: the server address (the stand-in's), account 2001, password demo. */
    public void toProfileChooser() {
        launch();
        // The three type() calls fill the server, account and password fields in that order; each
        // relies on the app moving the focus to the next field after the editor action, and type()
        // presses centre first when the focus is not yet on a text field.
        type(serverAddress());
        type("2001");
        type("demo");
        if (!waitFor(() -> shows("Who is watching?"))) {
            throw new IllegalStateException("no profile chooser: " + texts());
        }
    }

    /** The guided step on top of the activity. */
    public GuidedStepSupportFragment guidedStep() {
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity().getSupportFragmentManager());
    }

    /** Moves the guided step's selection to the action with this title, as the D-pad does, and clicks it. */
    public void clickAction(String title) {
        GuidedStepSupportFragment step = guidedStep();
        List<GuidedAction> actions = step.getActions();
        for (int i = 0; i < actions.size(); i++) {
            // contentEquals compares against the action's CharSequence title whatever its concrete
            // type, where String.equals would need a String.
            if (title.contentEquals(actions.get(i).getTitle())) {
                step.setSelectedActionPosition(i);
                // Gives the new selection time to take the focus before centre clicks it.
                settle(300);
                key(KeyEvent.KEYCODE_DPAD_CENTER);
                return;
            }
        }
        throw new AssertionError("no action " + title + " in " + texts());
    }

    /**
     * Follows a relaunch: when the current instance is finishing and its next started activity is
     * another SingleActivity, that intent is consumed, the old controller is paused and stopped,
     * and a fresh controller is set up from it.
     */
    public SingleActivity activity() {
        SingleActivity old = controller.get();
        // Peeked first, so an intent for some other activity stays queued for the test to inspect.
        Intent next = old.isFinishing() ? shadowOf(old).peekNextStartedActivity() : null;
        if (next != null && next.getComponent() != null && SingleActivity.class.getName().equals(next.getComponent().getClassName())) {
            // Consumes the intent, so the next call does not relaunch again for the same one.
            shadowOf(old).getNextStartedActivity();
            controller.pause().stop();
            controller = Robolectric.buildActivity(SingleActivity.class, next).setup();
        }
        return controller.get();
    }

    /** The details of the item at this URI, as a launcher card's intent opens them. */
    public void openDetails(String uri) {
        // Delivered through onNewIntent to the running activity, as a launcher card reaches an app
        // already on screen, rather than starting a new instance.
        activity().onNewIntent(new Intent("launcher_recommendation").putExtra("launcher_recommendation_movie_uri", uri));
    }

    /** Puts the player engine's licence into the app's manifest meta-data, as the operator's build carries it (a test's own setup; none ships). */
    public static void supplyPlayerLicence() {
        android.os.Bundle metaData = new android.os.Bundle();
        metaData.putString("BITMOVIN_PLAYER_LICENSE_KEY", "test-licence");
        android.app.Application application = org.robolectric.RuntimeEnvironment.getApplication();
        // Writes into the package info Robolectric holds for the app, so the app's later reads of
        // its manifest meta-data find the key; it has to run before the code that reads the
        // licence.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
    }

    /**
     * What the TV's window does for the player's SurfaceView once it shows: its surface is created
     * (Robolectric's holder has none), so the player starts rendering.
     */
    public void createVideoSurface() {
        android.view.SurfaceView view = activity().findViewById(R.id.video_surface);
        // The Surface wraps a new SurfaceTexture only so the holder has a surface object to hand
        // out.
        android.view.Surface surface = new android.view.Surface(new android.graphics.SurfaceTexture(0));
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = new org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public android.view.Surface getSurface() {
                return surface;
            }
        };
        // The callback list is copied first, since a callback may add or remove callbacks during
        // surfaceCreated, which would disturb iteration over the live list.
        for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /** Runs the main looper, its clock and the app's network threads for this long (real time). */
    public void settle(long millis) {
        // Measured in real time, not on the looper's clock: each 50 ms idle step plus a 10 ms
        // sleep gives background threads time to answer; settle(800) runs about 13 rounds and
        // advances the looper clock about 650 ms.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
    }

    /** Runs the app until the condition holds (or 30 s pass); says whether it held. */
    public boolean waitFor(BooleanSupplier condition) {
        // The condition is checked before each round, so one that already holds returns true
        // without running the looper; after 30 s it returns false rather than throwing, and the
        // caller decides whether to fail.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        }
        return true;
    }

    /**
     * A key press (down and up) as the remote sends it; a D-pad key that no view takes moves the focus,
     * as the window does on the TV.
     */
    public void key(int keyCode) {
        // A false result means no view handled the down event; only then is the focus moved by
        // hand, because a direct dispatch skips the window's own arrow handling.
        if (!activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode))) {
            moveFocus(keyCode);
        }
        // The up event is sent either way, to complete the press for views that act on key up.
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        settle(800);
    }

    /** What the window does with an arrow key that no view took: the focus moves (skipped by a direct dispatch). */
    private void moveFocus(int keyCode) {
        // Non-arrow keys map to 0, which makes moveFocus return without moving anything.
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
                : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        View root = activity().getWindow().getDecorView();
        View focused = root.findFocus();
        // dispatchUnhandledMove lets a view such as a pager take the move first; when it returns
        // true the focus is left to it.
        if (direction == 0 || focused == null || root.dispatchUnhandledMove(focused, direction)) {
            return;
        }
        View next = focused.focusSearch(direction);
        // focusSearch can return null at an edge or the focused view itself; in both cases the
        // focus stays where it is.
        if (next != null && next != focused) {
            next.requestFocus(direction);
        }
    }

    /**
     * Types the text into the focused field and ends it as the on-screen keyboard's action key does
     * (on a focused field that is not being edited yet, the centre key opens it first).
     */
    public void type(String text) {
        View focus = activity().getWindow().getDecorView().findFocus();
        // Only one centre press is tried; if the focus is still not an EditText afterwards, the
        // method throws with the focused view.
        if (!(focus instanceof EditText)) {
            key(KeyEvent.KEYCODE_DPAD_CENTER);
            focus = activity().getWindow().getDecorView().findFocus();
        }
        if (!(focus instanceof EditText)) {
            throw new IllegalStateException("no text field has the focus: " + focus);
        }
        EditText field = (EditText) focus;
        field.setText(text);
        // Masking imeOptions gives the action code the keyboard's action key would send, for
        // example IME_ACTION_NEXT for a field that hands on to the next, so the app's editor
        // listener reacts as to a real keyboard.
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // Gives the action's follow-up, such as a server check or a focus move, time to run before
        // the next step.
        settle(1500);
    }

    /** The texts shown on the screen, one a line, in layout order. */
    public List<String> texts() {
        return texts(activity());
    }

    /** The texts this activity shows (one started without the driver too). */
    public static List<String> texts(android.app.Activity activity) {
        List<String> texts = new ArrayList<>();
        // Static, so tests can read activities the driver did not start.
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The activity's view of this id. */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        // The unchecked cast lets callers assign to the view type they expect; a wrong type fails
        // at the caller's assignment with ClassCastException.
        return (T) activity().findViewById(id);
    }

    public boolean shows(String text) {
        for (String shown : texts()) {
            // A substring match per line, so shows("Rent for") also matches a line that goes on
            // with a price.
            if (shown.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so children of an INVISIBLE or GONE
        // parent are skipped even when they are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are dropped; kept ones are trimmed and their line breaks become spaces,
            // so each text is exactly one line of the .txt file.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        }
        // Children are visited in child index order, which gives the layout order that texts()
        // promises.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Writes the screen as NN-name.png and its texts as NN-name.txt; returns the PNG. */
    public File snapshot(String name) throws IOException {
        return snapshot(activity(), name);
    }

    /** The same for another activity on screen (one the app started, such as ErrorActivity). */
    public File snapshot(android.app.Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Needs a laid-out root: createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException("can't make " + outDir);
        }
        // The third snapshot named movie-details becomes 03-movie-details; the counter belongs to
        // the driver, so each test's files start again at 01.
        String base = String.format("%02d-%s", ++shot, name);
        File png = new File(outDir, base + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Written after the PNG with the same base name, so each picture has its list of texts
        // beside it.
        Files.write(new File(outDir, base + ".txt").toPath(), texts(activity), StandardCharsets.UTF_8);
        return png;
    }

    /** Debug: the view tree with ids, sizes and focus. */
    public String tree() {
        StringBuilder sb = new StringBuilder();
        tree(activity().getWindow().getDecorView(), 0, sb);
        return sb.toString();
    }

    private void tree(View v, int depth, StringBuilder sb) {
        String id = "";
        // An id with no resource entry makes getResourceEntryName throw, and the raw number is
        // printed instead.
        try { if (v.getId() != View.NO_ID) id = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { id = "#" + v.getId(); }
        sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName()).append(' ').append(id)
          .append(" vis=").append(v.getVisibility()).append(' ').append(v.getLeft()).append(',').append(v.getTop())
          .append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(v.isFocused() ? " FOCUSED" : "");
        if (v instanceof TextView) sb.append(" text='").append(((TextView) v).getText()).append("'");
        sb.append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tree(((ViewGroup) v).getChildAt(i), depth + 1, sb);
    }

    @Override
    public void close() {
        try {
            if (controller != null) {
                // Paused, stopped and destroyed in the order the lifecycle requires; skipped when
                // launch() never ran.
                controller.pause().stop().destroy();
            }
            // the framework's animation clock never runs back, and Robolectric keeps it (a main-thread
            // ThreadLocal) while the next test's clock starts again near 0: that test's first view
            // animation would run its clock up to this one's time, firing its timers on the way
            org.robolectric.util.ReflectionHelpers.<ThreadLocal<?>>getStaticField(android.view.animation.AnimationUtils.class, "sAnimationState").remove();
            // a login left waiting (after a logout) must not reach this destroyed activity from the next test
            ItvSession.getInstance().setCredentialsProvider(null);
        } finally {
            // In finally, so the server is stopped even when tearing down the activity throws.
            backend.stop();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so code further up can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    private static final class RuntimeEnvironmentHolder {
        static String packageName() {
            // Read at call time from the running application, so it matches whatever package the
            // test runs under.
            return org.robolectric.RuntimeEnvironment.getApplication().getPackageName();
        }
    }
}
