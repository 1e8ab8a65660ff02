/*
 * Robolectric tests for the locale setup and DnsActionTask code. setUp clears the live delegates,
 * resets the one-time framework sync flag and stores "fr-FR" as the app's tags, so every test
 * starts from an unsynced state. The tests check that the stored tags reach LocaleManager once and
 * enable the metadata marker component, and that a registered ContextOwner's context is asked for
 * the locale service. They also check that kind 0 posts its write between five and six seconds
 * later onto a background thread, that kind 1 releases its guard even on a throw, that kind 4
 * delivers its typeface, and that InputRunnable shows the keyboard.
 */
package app.sytetec.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.LocaleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.LocaleList;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.dns.InputRunnable;
import com.galneren.changer.CustomDnsActivity;
import compat.CompatDelegate;
import compat.ContextOwner;
import compat.ScopeGuard;
import fonts.TypefaceCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocaleSetupTaskTest {
    Application app;
    LocaleManager locales;
    ComponentName marker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locales = app.getSystemService(LocaleManager.class);
        marker = new ComponentName(app, "androidx.appcompat.app.AppLocalesMetadataHolderService");
        // activeDelegates and frameworkSyncChecked are static, so without this reset one test's
        // owners and sync state would carry into the next.
        CompatDelegate.activeDelegates.clear();
        CompatDelegate.frameworkSyncChecked = false;
        storeTags("fr-FR");
    }

    void storeTags(String tags) {
        // commit writes synchronously, so the task sees the new tags at once.
        app.getSharedPreferences("app_locales", 0).edit().putString("locales", tags).commit();
    }

    @Test
    public void storedLocalesReachTheFrameworkOnceAndTheMarkerIsEnabled() {
        new LocaleSetupTask(app, 2).run();
        // LocaleList equality compares contents, so a freshly built "fr-FR" list matches.
        assertEquals(LocaleList.forLanguageTags("fr-FR"), locales.getApplicationLocales());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(marker));
        assertTrue(CompatDelegate.frameworkSyncChecked);

        // The enabled marker keeps a second run from pushing the stored tags again.
        storeTags("de");
        locales.setApplicationLocales(LocaleList.getEmptyLocaleList());
        new LocaleSetupTask(app, 2).run();
        // Had the second run synced, the list would hold "de". An empty list shows the push was
        // skipped.
        assertTrue(locales.getApplicationLocales().isEmpty());
    }

    @Test
    public void aRegisteredOwnerIsAskedFirstAndLocalesAlreadySetStay() {
        locales.setApplicationLocales(LocaleList.forLanguageTags("de"));
        List<String> asked = new ArrayList<>();
        // Making a ContextOwner registers it in activeDelegates, so the task finds this wrapper,
        // and recording getSystemService shows which services the task asks it for.
        new ContextOwner(new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                asked.add(name);
                return super.getSystemService(name);
            }
        });
        new LocaleSetupTask(app, 2).run();
        // Exactly one lookup is made, of "locale", the value of Context.LOCALE_SERVICE.
        assertEquals(List.of("locale"), asked);
        // Locales already set on the framework ("de") are not overwritten by the stored "fr-FR",
        // yet the marker is still enabled.
        assertEquals(LocaleList.forLanguageTags("de"), locales.getApplicationLocales());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(marker));
    }

    @Test
    public void profileWriteIsPostedFiveToSixSecondsLaterAndRunsOnThePool() throws Exception {
        List<Thread> callers = new ArrayList<>();
        CountDownLatch written = new CountDownLatch(1);
        // getApplicationContext marks the write: each call records its thread and releases the
        // latch.
        Context recording = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                callers.add(Thread.currentThread());
                written.countDown();
                return super.getApplicationContext();
            }
        };
        new DnsActionTask(new ProfileInstallerInitializer(), 0, recording).run();
        // The paused main looper runs only tasks due within the idled time, and at 4999 ms the
        // write has not started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(1, written.getCount());
        // One more second brings the clock to 5999 ms, past the delay. The posted work then hands
        // off to another thread, so the test waits on the latch instead of checking at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(written.await(5, TimeUnit.SECONDS));
        // The recorded caller is not the main thread, so the write ran elsewhere.
        assertNotSame(Looper.getMainLooper().getThread(), callers.get(0));
    }

    @Test
    public void guardIsReleasedEvenWhenTheRunnableThrows() {
        int[] released = new int[1];
        ScopeGuard guard = () -> released[0]++;
        // A runnable that finishes normally releases the guard exactly once.
        new DnsActionTask(guard, 1, (Runnable) () -> { }).run();
        assertEquals(1, released[0]);
        Runnable failing = () -> {
            throw new IllegalStateException("boom");
        };
        // The exception still reaches the caller, and the count rising to 2 shows the guard was
        // released as well.
        assertThrows(IllegalStateException.class, () -> new DnsActionTask(guard, 1, failing).run());
        assertEquals(2, released[0]);
    }

    @Test
    public void typefaceReachesItsCallback() {
        Typeface[] received = new Typeface[1];
        TypefaceCallback callback = typeface -> received[0] = typeface;
        // Kind 4 takes the typeface as its argument, and assertSame checks that the very same
        // instance arrives.
        new DnsActionTask(callback, 4, Typeface.MONOSPACE).run();
        assertSame(Typeface.MONOSPACE, received[0]);
    }

    @Test
    public void softKeyboardIsShownForAView() {
        // setup() drives the activity to a resumed, visible state, so nameField sits in a live
        // window.
        CustomDnsActivity activity = Robolectric.buildActivity(CustomDnsActivity.class).setup().get();
        InputMethodManager keyboard = activity.getSystemService(InputMethodManager.class);
        // The keyboard starts hidden, so the later true can come only from InputRunnable.
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        new InputRunnable(activity.nameField).run();
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
    }
}
