/*
 * Runs one of three jobs chosen by `kind`. Kind 0, which `DnsActionTask` posts, starts a throwaway
 * single-thread executor and runs kind 1 on it, and kind 1 writes the app's profile through
 * `ProfileInstaller`. Every other kind syncs the app locales once on API 33 and above. It uses an
 * AppCompat component's enabled state as a done-marker, reads the framework locales through the
 * live `CompatDelegate` instances, and restores the locales from `LocaleStorage` when none are
 * set. On every path it ends by setting `CompatDelegate.frameworkSyncChecked`.
 */
package app.sytetec.task;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import androidx.profileinstaller.ProfileInstaller;

import collection.IndexIterator;
import compat.CompatDelegate;
import compat.ContextOwner;
import compat.LocaleListCalls;
import compat.LocaleManagerCalls;
import locale.LocaleListHolder;
import locale.PlatformLocaleList;
import storage.LocaleStorage;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocaleSetupTask implements Runnable {
    public final Context context;
    /**
     * `kind` 0 schedules the profile write, 1 performs it, and any other value runs the locale
     * sync.
     */
    public final int kind;

    public LocaleSetupTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // With a core size of 0 and a queue, the executor still starts one worker for the
                // task. Because the keep-alive is 0, that worker exits as soon as it is idle, so
                // the executor holds no thread afterwards.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new LocaleSetupTask(this.context, 1));
                return;
            case 1: {
                ProfileInstaller.writeProfile(this.context);
                return;
            }
            default: {
                int sdkInt = Build.VERSION.SDK_INT;
                // Below API 33 the whole sync is skipped, but the flag at the end is still set.
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    Context context = this.context;
                    ComponentName holderService = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // The component is enabled once the
                    // sync below finishes, so it works as a marker and the sync runs at most once
                    // per install.
                    if (context.getPackageManager().getComponentEnabledSetting(holderService) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        LocaleListHolder locales;
                        resolve: {
                            if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                                // Weak references whose delegate has been collected, and delegates
                                // without a context, are skipped. The first delegate with a
                                // context supplies the `LocaleManager`.
                                Iterator iterator = CompatDelegate.activeDelegates.iterator();
                                while (true) {
                                    IndexIterator delegates = (IndexIterator) iterator;
                                    Object localeManager;
                                    if (delegates.hasNext()) {
                                        CompatDelegate delegate = (CompatDelegate) ((WeakReference) delegates.next()).get();
                                        if (delegate == null) {
                                            continue;
                                        }
                                        Context delegateContext = ((ContextOwner) delegate).context;
                                        if (delegateContext == null) {
                                            continue;
                                        }
                                        localeManager = delegateContext.getSystemService(Context.LOCALE_SERVICE);
                                    } else {
                                        localeManager = null;
                                    }
                                    // If that first usable delegate returns no locale service, the
                                    // loop breaks and the empty list is used. Later delegates are
                                    // not tried, and neither is the case where no delegate
                                    // qualifies.
                                    if (localeManager != null) {
                                        LocaleList list = LocaleManagerCalls.getApplicationLocales(localeManager);
                                        locales = new LocaleListHolder(new PlatformLocaleList(list));
                                        break resolve;
                                    }
                                    break;
                                }
                                locales = LocaleListHolder.EMPTY;
                            } else {
                                locales = CompatDelegate.requestedLocales;
                                if (locales == null) {
                                    locales = LocaleListHolder.EMPTY;
                                }
                            }
                        }
                        // No locales set through the framework yet: restore the stored ones
                        if (locales.list.isEmpty()) {
                            // The stored tags are parsed as language tags and set as the app
                            // locales. If the locale service is missing, nothing is restored, but
                            // the marker below is still enabled.
                            String storedTags = LocaleStorage.readLocales(context);
                            Object localeManager = context.getSystemService(Context.LOCALE_SERVICE);
                            if (localeManager != null) {
                                LocaleManagerCalls.setApplicationLocales(localeManager, LocaleListCalls.forLanguageTags(storedTags));
                            }
                        }
                        // With DONT_KILL_APP, enabling the marker component
                        // does not restart the app.
                        context.getPackageManager().setComponentEnabledSetting(holderService, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
                // The flag is set on every path: below API 33, when the marker is already enabled,
                // and after a sync.
                CompatDelegate.frameworkSyncChecked = true;
                return;
            }
        }
    }
}
