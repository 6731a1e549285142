package stubs.server;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.jalnolor.app.R;
import com.jalnolor.app.mvc.controllers.base.activity.AppContainerActivity;
import com.jalnolor.app.mvc.controllers.first_stage.CountrySelectionFragment;
import com.jalnolor.app.mvc.controllers.first_stage.InitialLoadingIconFragment;
import com.jalnolor.app.mvc.controllers.home_container.HomeContainerFragment;
import com.jalnolor.app.mvc.network.manager.ApiConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The README's start command, not a test of the app: starts the local server with the sample data,
 * points the app at it (system property jalnolor.server) and launches AppContainerActivity under
 * Robolectric as Android would. It prints the visible texts of each first screen and writes a
 * screenshot of each as target/appstart-BRAND-N.png.
 * <p>
 * -Dbrand=il starts the Israeli brand (the Hebrew resources, qualifier "iw"); uk (default) or ie
 * starts the UK/Ireland brand and answers its country question with that country.
 * <pre>mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dbrand=il</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final String BRAND = System.getProperty("brand", "uk").toLowerCase();
    private static final long NETWORK_TIMEOUT_MS = 60_000;

    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = LocalServer.start(0, "stubs/data/sample.json");
        System.setProperty(ApiConfig.SERVER_PROPERTY, server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    @Config(qualifiers = "iw-w411dp-h891dp")
    public void il() throws IOException {
        assumeTrue(BRAND.equals("il"));
        start();
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    public void ukOrIe() throws IOException {
        assumeTrue(!BRAND.equals("il"));
        start();
    }

    private int screen = 1;

    private void start() throws IOException {
        System.out.println("Local server: " + server.baseUrl() + "  brand: " + BRAND);
        ActivityController<AppContainerActivity> controller = Robolectric.buildActivity(AppContainerActivity.class).create();
        AppContainerActivity activity = controller.get();
        // Each start screen is shown once its transaction is done, ahead of any network answer
        // already queued: loading may end within a frame.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f.getId() == R.id.main_container && !(f instanceof HomeContainerFragment)) {
                    new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> show(activity, f));
                }
            }
        }, false);
        controller.start().postCreate(null).resume().visible();

        if (currentScreen(activity) instanceof CountrySelectionFragment) {
            activity.findViewById(BRAND.equals("ie") ? R.id.ireland_button : R.id.uk_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The loading screen ends in the home screen, or in its retry state if loading failed.
        waitUntil(() -> !(currentScreen(activity) instanceof InitialLoadingIconFragment)
                || activity.findViewById(R.id.retry_button).isEnabled());
        settle(activity);
        show(activity, currentScreen(activity));
    }

    private static Fragment currentScreen(AppContainerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Runs the main looper (and its clock) while background work lands, until the texts stop changing. */
    private static void settle(AppContainerActivity activity) {
        List<String> last = null;
        int stableRounds = 0;
        long end = System.currentTimeMillis() + NETWORK_TIMEOUT_MS;
        while (stableRounds < 5 && System.currentTimeMillis() < end) {
            step();
            List<String> now = texts(activity.getWindow().getDecorView());
            stableRounds = now.equals(last) ? stableRounds + 1 : 0;
            last = now;
        }
    }

    private static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + NETWORK_TIMEOUT_MS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void show(AppContainerActivity activity, Fragment fragment) {
        View root = activity.getWindow().getDecorView();
        // Lays out what changed since the last frame, as the next frame would.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);

        System.out.println();
        System.out.println("== Screen " + screen + ": " + fragment.getClass().getSimpleName() + " ==");
        for (String text : texts(root)) {
            System.out.println("  " + text);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog --");
            for (String text : texts(dialog.getWindow().getDecorView())) {
                System.out.println("  " + text);
            }
        }

        File file = new File("target/appstart-" + BRAND + "-" + screen++ + ".png");
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.out.println("  screenshot: " + file.getPath());
    }

    /** The texts a user sees: every shown, non-empty TextView (buttons and tabs included), in tree order. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Pager pages beside the current one are laid out off screen.
        if (view instanceof TextView && (!view.isAttachedToWindow() || view.getGlobalVisibleRect(new Rect()))) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim().replace('\n', ' '));
            }
        } else if (view instanceof ProgressBar) {
            texts.add("(loading indicator)");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
