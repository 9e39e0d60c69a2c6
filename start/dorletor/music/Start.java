package dorletor.music;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.QueuedWork;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The start: runs one program of the app under Robolectric, its host here, as Android would launch
 * it from the manifest, for a number of seconds, and prints what its screen shows at the start and
 * at the end. Run by the README's start commands (system properties start.app = player, tv or
 * remote; start.seconds; start.storage = the folder that stands for external storage, whose Music/
 * holds the songs). The app's settings are kept in that folder's .prefs/ between starts, as a
 * device keeps them. As on a device, SystemClock.sleep waits in real time ({@link DeviceClock}) and
 * the main thread runs its messages every 10 ms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.DeviceClock.class)
public class Start {

    /** The device's clock: SystemClock.sleep waits in real time, on the calling thread only. */
    @Implements(SystemClock.class)
    public static class DeviceClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Makes this JVM the device: permissions granted, external storage at the given folder with the
     * media store stand-in over its Music/, media files playable (three minutes each), the music
     * volume at 7 of 15, and Wi-Fi (named "WIFI" as on a device) as the active network at address
     * 127.0.0.1.
     */
    public static void host(File storage) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        new File(storage, "Music").mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180_000, 0));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);

        InetAddress address = InetAddress.getByName("127.0.0.1");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(address, 8));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), properties);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(address);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
    }

    /** The launcher activity of the named program, resolved from the manifest's intent filters. */
    public static Intent launcher(String program) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(program.equals("tv")
                ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
        String name = program.equals("remote") ? "MainActivityController" : "MainActivityPlayer";
        for (android.content.pm.ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent.setPackage("dorletor.music"), 0)) {
            ActivityInfo activity = info.activityInfo;
            if (program.equals("tv") || activity.name.endsWith("." + name))
                return intent.setClassName(activity.packageName, activity.name);
        }
        throw new IllegalArgumentException("no launcher for " + program);
    }

    @Test
    public void run() throws Exception {
        File storage = new File(System.getProperty("start.storage")).getAbsoluteFile();
        File prefs = new File(storage, ".prefs");
        File appPrefs = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs");
        copy(prefs, appPrefs);
        host(storage);
        Intent intent = launcher(System.getProperty("start.app"));
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        print("start", controller.get());
        long end = System.currentTimeMillis() + Long.parseLong(System.getProperty("start.seconds")) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        print("end", controller.get());
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        QueuedWork.waitToFinish();
        copy(appPrefs, prefs);
    }

    private static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        if (files == null) return;
        to.mkdirs();
        for (File file : files)
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void print(String when, Activity activity) {
        System.out.println("== " + when + ": " + activity.getClass().getSimpleName());
        texts(activity.getWindow().getDecorView());
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null)
            System.out.println("  started: " + started.getComponent().getShortClassName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("  dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i));
    }
}
