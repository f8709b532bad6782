// Stand-in for the Android host (stubs/, see README). Robolectric plays the device; this class does
// the rest of the host's part: it starts the server stand-in, gives the device mounted storage and
// free space, launches MainActivity, follows each activity and service that the app starts, finishes
// the pages that the app loads as a renderer would, and prints what a person would see.
// Run it with `mvn -B test-compile exec:exec` (README); the tests reuse its steps.
package com.solrenor.fimtrial.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solrenor.fimtrial.BlankActivity;
import com.solrenor.fimtrial.DatasManager;
import com.solrenor.fimtrial.MainActivity;
import com.solrenor.fimtrial.PlayerActivity;
import com.solrenor.fimtrial.R;
import com.solrenor.fimtrial.Helpers.NotificationHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AndroidHost {

    public static StubServer server;
    /** The app's activities, the one on screen last. */
    public static final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private static final Map<WebView, String> loaded = new WeakHashMap<>();
    private static PausedExecutorService background;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AndroidHost.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String data = System.getProperty("start.data", "");
        String url = System.getProperty("start.url", "");
        boot(new File(data.isEmpty() ? "stubs/data" : data));
        launch(url.isEmpty() ? null : url);
        System.out.println("[ws server] subscriptions: " + server.subscriptions);
        System.out.println("[stats server] messages: " + server.stats.size());
        server.stop();
    }

    /** A new app process on a device with storage, against a server on a copy of the data folder. */
    public static void boot(File sample) throws Exception {
        for (Class<?> c : new Class<?>[] {MainActivity.class, DatasManager.class, PlayerActivity.class, BlankActivity.class, NotificationHelper.class}) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        Path data = Files.createTempDirectory("stub-data");
        try (Stream<Path> files = Files.walk(sample.toPath())) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(sample.toPath().relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to);
            }
        }
        if (server != null) server.stop();
        server = new StubServer(data.toFile());
        // Every plain HTTP request from this JVM goes to the stub server as its proxy, and every
        // HTTPS one to its tunnel port, whatever host it names, where a device would reach each
        // host itself.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.tunnelPort()));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new random ANDROID_ID on each boot, so each boot looks like another device, whereas a
        // real device keeps the same value across app restarts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
        // Free space stays at these fixed block counts however much the app writes, unlike the
        // storage of a real device.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        screens.clear();
        loaded.clear();
    }

    /** Taps the launcher icon, with the notification extra url when one is given. */
    public static Activity launch(String url) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (url != null) intent.putExtra("url", url);
        show(intent);
        settle();
        return top();
    }

    public static Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** Runs the app until it waits for nothing: main thread, background tasks, starts, pages. */
    public static void settle() throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = background.runAll() > 0;
            busy |= follow();
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }

    private static void show(Intent intent) throws Exception {
        if (!screens.isEmpty()) screens.get(screens.size() - 1).windowFocusChanged(false).pause().stop();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // Each started activity becomes a new instance on top, whatever its launch mode or intent
        // flags, where Android may reuse or clear existing ones.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        System.out.println("[screen] " + type.getSimpleName());
        TextView label = screen.get().findViewById(R.id.statusLabel);
        if (label != null) {
            System.out.println("[status] " + label.getText());
            label.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    System.out.println("[status] " + text);
                }
                public void afterTextChanged(Editable text) { }
            });
        }
        screen.windowFocusChanged(true);
    }

    private static boolean follow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        boolean busy = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            busy = true;
            if (intent.getComponent() != null) show(intent);
            else System.out.println("[outside the app] " + intent);
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            busy = true;
            Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
            // The service's work runs here at once on the calling thread, where an IntentService
            // on a device handles each intent on its own worker thread.
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        }
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                busy = true;
                boolean onTop = screen.get() == top();
                if (onTop) screen.windowFocusChanged(false).pause().stop();
                screen.destroy();
                screens.remove(screen);
                if (onTop && !screens.isEmpty()) {
                    ActivityController<? extends Activity> back = screens.get(screens.size() - 1);
                    System.out.println("[screen] back to " + back.get().getClass().getSimpleName());
                    back.restart().start().resume().windowFocusChanged(true);
                }
            } else {
                busy |= finishPages(screen.get().getWindow().getDecorView());
            }
        }
        return busy;
    }

    /** What a renderer does once a page is loaded: history, then onPageStarted and onPageFinished. */
    private static boolean finishPages(View view) {
        boolean busy = false;
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            ShadowWebView shadow = shadowOf(webView);
            String url = shadow.getLastLoadedUrl();
            if (url != null && !url.equals(loaded.get(webView)) && !url.startsWith("javascript:")) {
                System.out.println("[web view] " + url);
                shadow.pushEntryToHistory(url);
                // Only the last URL each WebView was asked to load gets callbacks, both at once,
                // with no favicon and nothing fetched, where a renderer loads the page and reports
                // its progress between them.
                shadow.getWebViewClient().onPageStarted(webView, url, null);
                shadow.getWebViewClient().onPageFinished(webView, url);
                busy = true;
            }
            loaded.put(webView, shadow.getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                busy |= finishPages(((ViewGroup) view).getChildAt(i));
            }
        }
        return busy;
    }
}
