/*
 * Drives the FTP screen end to end under Robolectric. Each test opens the screen from the main
 * activity's drawer and may change the login or home folder through the screen's menu. It then
 * starts the server service with the bottom button and talks to the server over loopback with an
 * Apache Commons Net FTPClient. setUp clears static state shared across tests and fills a
 * temporary storage folder. The service controller lives in a field so that stop() and tearDown
 * can destroy it. Both wait until the port refuses connections, so the next test can bind it
 * again.
 */
package com.lenovo.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.lenovo.FileBrowser.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.common.util.FileGlobal;
import com.lenovo.common.util.MountPointManager;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import host.Host;

/**
 * The FTP screen from the drawer, and the server it starts on the host's Wi-Fi address (loopback),
 * reached with a real FTP client.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {
    /**
     * Client connections use this address, and so do the URLs the screen and the notification are
     * expected to show.
     */
    private static final String ADDRESS = "127.0.0.1";

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so uploads from one
     * test never show up in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File storage;
    /**
     * Set by openFromDrawer. text, shown, menu and menuAction all read it, so a test must open the
     * screen before it uses any of them.
     */
    private ActivityController<FTPActivity> screen;
    /**
     * Null until start() builds the service. stop() destroys it and sets it back to null, so
     * tearDown destroys only a service that a failed or unfinished test left running.
     */
    private ServiceController<FTPServerService> service;

    @Before
    public void setUp() throws IOException {
        // Static state can outlive a test in the same JVM: FtpSettings' context, the mount point
        // singleton, the cached settings and the running flag. start() later asserts that flag is
        // true, so it must begin false.
        ReflectionHelpers.setStaticField(FtpSettings.class, "context", null);
        ReflectionHelpers.setStaticField(MountPointManager.class, "sInstance", null);
        FileGlobal.mSETTING = null;
        FTPServerService.mIsRunning = false;
        app = RuntimeEnvironment.getApplication();
        storage = tmp.newFolder("storage");
        // The temporary folder goes to Host.setUp with no second folder. The server is expected to
        // serve this folder by default.
        Host.setUp(storage, null);
        // The anonymous test lists and downloads this file and compares its exact text.
        write(new File(storage, "hello.txt"), "hello from the phone");
    }

    @After
    public void tearDown() {
        // Ends a server that a failing test left running. After stop() the field is null and
        // nothing is destroyed twice.
        if (service != null) {
            service.destroy();
        }
        // Also runs when nothing was started; the first probe is then refused and the wait returns
        // at once.
        waitUntilPortFree();
    }

    private static void write(File file, String text) throws IOException {
        // Creates missing parents, so nested paths such as Shared/only-here.txt work.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes UTF-8 bytes, which matches how the tests decode downloads and read uploads.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The app's start, then the drawer's FTP entry. */
    private FTPActivity openFromDrawer() {
        // The package's launch intent starts the main activity the way the home screen would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<FileBrowserMain> main =
                Robolectric.buildActivity(FileBrowserMain.class, launcher).setup().visible();
        Host.settle(300);
        Host.grantRequested(main.get());
        // Under Robolectric the click only records the intent to start an activity. The intent is
        // read back, its target is checked, and FTPActivity is built from it by hand.
        main.get().findViewById(R.id.ftp_ll).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(FTPActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(FTPActivity.class, intent).setup().visible();
        Host.settle(100);
        return screen.get();
    }

    private String text(int id) {
        // Casts the view to TextView, so the id must belong to a text view (buttons included) on
        // the FTP screen.
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both give false.
        return screen.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Menu menu() {
        return ((Toolbar) screen.get().findViewById(R.id.toolbar)).getMenu();
    }

    private void menuAction(int id) {
        // A hidden menu entry fails here instead of being selected anyway. The selection goes
        // through onMenuItemSelected with the options-panel feature, as a toolbar tap would.
        assertTrue(menu().findItem(id).isVisible());
        screen.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(id));
        Host.settle(100);
    }

    /** Start: the trusted-network warning (its "don't show again" as given), then the service. */
    private void start(boolean loginDialogFirst) {
        screen.get().findViewById(R.id.bottom_bar_btn).performClick();
        Host.settle(100);
        // Accepts the network warning that the bottom button shows first.
        Host.tapDialog(DialogInterface.BUTTON_POSITIVE);
        if (loginDialogFirst) {
            // With no login set, a second dialog offers to set one, and it is declined here. When
            // a login is already set, pass false, because that dialog does not appear.
            Host.tapDialog(DialogInterface.BUTTON_NEGATIVE);
        }
        // Robolectric records the start request but does not run the service. The recorded intent
        // is checked and then used to build the service, calling create and startCommand with
        // flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("the service was not started", started);
        service = Robolectric.buildService(FTPServerService.class, started).create().startCommand(0, 1);
        Host.settle(100);
        assertTrue(FTPServerService.isRunning());
    }

    private void stop() {
        // While the server runs, the same bottom button requests a stop.
        screen.get().findViewById(R.id.bottom_bar_btn).performClick();
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(FTPServerService.class.getName(), stopped.getComponent().getClassName());
        // The stop request is only recorded. Destroying the controller is what runs the service's
        // shutdown.
        service.destroy();
        service = null;
        Host.settle(100);
        waitUntilPortFree();
    }

    private static void waitUntilPortFree() {
        // Probes for up to 10 s of wall time. A successful connection means the server still
        // listens, so the loop sleeps 50 ms and tries again. ConnectException means the port
        // refuses, which counts as free. Any other failure, such as a reset during shutdown,
        // retries at once. Each probe socket is closed by try-with-resources.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            try (Socket socket = new Socket(ADDRESS, FtpSettings.portNumber)) {
                Thread.sleep(50);
            } catch (ConnectException free) {
                return;
            } catch (Exception e) {
                // still closing
            }
        }
        throw new AssertionError("the server still listens on " + FtpSettings.portNumber);
    }

    /**
     * Each of the connect, default and socket timeouts is 5 s, so a hung server fails the test
     * instead of blocking it. A refused login disconnects and returns null, which is what the
     * tests assert for rejected credentials. A failed connection throws instead.
     */
    private static FTPClient client(String user, String password) throws IOException {
        FTPClient client = new FTPClient();
        client.setConnectTimeout(5000);
        client.setDefaultTimeout(5000);
        client.connect(ADDRESS, FtpSettings.portNumber);
        client.setSoTimeout(5000);
        if (!client.login(user, password)) {
            client.disconnect();
            return null;
        }
        // Passive mode makes the client open the data connections to the server. Binary type keeps
        // the transferred bytes exact, so the downloaded and uploaded text can be compared byte
        // for byte.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        return client;
    }

    private static List<String> names(FTPClient client) throws IOException {
        // Lists the current directory, which right after login is the served home folder.
        return Arrays.asList(client.listNames());
    }

    @Test
    public void screenShowsTheWifiStateAndTheSettingsLink() {
        openFromDrawer();
        // The expected text comes from the host's loopback interface, which stands in for the
        // Wi-Fi connection.
        assertTrue(text(R.id.wifi_state).contains("HostLoopback"));
        assertTrue(shown(R.id.bottom_bar_btn));
        assertEquals(app.getString(R.string.start_server), text(R.id.bottom_bar_btn));
        assertFalse(shown(R.id.ftp_wifi_setting));

        // Turning Wi-Fi off changes nothing on screen until the connectivity broadcast that the
        // screen listens for arrives.
        Host.wifi(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle(100);
        assertEquals(app.getString(R.string.no_wifi_connect), text(R.id.wifi_state));
        assertFalse(shown(R.id.bottom_bar_btn));
        assertTrue(shown(R.id.ftp_wifi_setting));
        screen.get().findViewById(R.id.ftp_wifi_setting).performClick();
        // The settings link opens the system Wi-Fi settings screen.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void startServesTheStorageAnonymouslyAndStopEndsIt() throws IOException {
        openFromDrawer();
        start(true);
        // The same URL is expected on the screen and as the text of the first posted notification.
        String url = "ftp://" + ADDRESS + ":2121";
        assertEquals(url, text(R.id.ip_address));
        assertTrue(shown(R.id.ip_address));
        assertEquals(app.getString(R.string.stop_server), text(R.id.bottom_bar_btn));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0);
        assertEquals(url, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        FTPClient client = client("anonymous", "guest@");
        assertNotNull("anonymous login refused", client);
        assertTrue(names(client).contains("hello.txt"));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        assertTrue(client.retrieveFile("hello.txt", got));
        assertEquals("hello from the phone", got.toString("UTF-8"));
        // Uploads through FTP and then reads the file straight from the storage folder, which
        // shows that the served root is that folder.
        assertTrue(client.storeFile("up.txt", new ByteArrayInputStream("from the PC".getBytes(StandardCharsets.UTF_8))));
        client.disconnect();
        assertEquals("from the PC", new String(Files.readAllBytes(new File(storage, "up.txt").toPath()), StandardCharsets.UTF_8));

        stop();
        // After stopping, the running flag, the button label and the instruction text return to
        // their idle state, and the URL is hidden.
        assertFalse(FTPServerService.isRunning());
        assertEquals(app.getString(R.string.start_server), text(R.id.bottom_bar_btn));
        assertEquals(app.getString(R.string.instruction_close), text(R.id.instruction1));
        assertFalse(shown(R.id.ip_address));
    }

    @Test
    public void aLoginAdmitsOnlyItsPasswordUntilCleared() throws IOException {
        openFromDrawer();
        menuAction(R.id.ftp_set_password);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ftp_password_dialog_username)).setText("alice");
        ((EditText) dialog.findViewById(R.id.ftp_password_dialog_password)).setText("s3cret");
        // Saving the dialog sets a login, so the next start skips the offer to set one
        // (start(false)).
        Host.tapDialog(DialogInterface.BUTTON_POSITIVE);

        start(false);
        // The item that clears the login stays disabled while the server runs.
        assertFalse(menu().findItem(R.id.ftp_disable_password).isEnabled());
        FTPClient client = client("alice", "s3cret");
        assertNotNull("the set login was refused", client);
        assertTrue(names(client).contains("hello.txt"));
        client.disconnect();
        // A wrong password and anonymous access are both refused while the login is set, so both
        // give null.
        assertEquals(null, client("alice", "wrong"));
        assertEquals(null, client("anonymous", "guest@"));
        stop();

        // Clears the login while the server is stopped.
        menuAction(R.id.ftp_disable_password);
        start(true); // the first start without a login offers to set one
        FTPClient anonymous = client("anonymous", "guest@");
        assertNotNull("anonymous login refused after clearing the login", anonymous);
        anonymous.disconnect();
        // The earlier login is no longer accepted once it has been cleared.
        assertEquals(null, client("alice", "s3cret"));
    }

    @Test
    public void theChosenHomeDirectoryIsServed() throws IOException {
        // Written only under Shared, so a listing that holds only this file proves the home is
        // Shared and not the storage root, which also holds hello.txt.
        write(new File(storage, "Shared/only-here.txt"), "x");
        openFromDrawer();
        menuAction(R.id.ftp_set_home_directory);
        ListView folders = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.path_lv);
        int row = 0;
        // Renders each row of the folder picker through its adapter until it finds Shared. The
        // loop counts on Shared being among the rows.
        while (!"Shared".equals(((TextView) folders.getAdapter().getView(row, null, folders)
                .findViewById(R.id.textView1)).getText().toString())) {
            row++;
        }
        folders.performItemClick(folders.getAdapter().getView(row, null, folders), row, row);
        Host.tapDialog(DialogInterface.BUTTON_POSITIVE);

        start(true);
        FTPClient client = client("anonymous", "guest@");
        // The anonymous login sees exactly the chosen folder's contents.
        assertEquals(Arrays.asList("only-here.txt"), names(client));
        client.disconnect();
    }

    @Test
    public void theLoginDialogChecksItsFields() {
        openFromDrawer();
        menuAction(R.id.ftp_set_password);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText user = (EditText) dialog.findViewById(R.id.ftp_password_dialog_username);
        EditText password = (EditText) dialog.findViewById(R.id.ftp_password_dialog_password);
        TextView userError = (TextView) dialog.findViewById(R.id.ftp_password_error_username);
        TextView passwordError = (TextView) dialog.findViewById(R.id.ftp_password_error_password);
        // The enabled state of the dialog's Save button shows whether the current input is
        // accepted.
        View save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // With a user name but an empty password, saving stays disabled and the password error is
        // shown.
        user.setText("bob");
        assertFalse(save.isEnabled());
        assertEquals(app.getString(R.string.password_dialog_error_password), passwordError.getText().toString());
        // A user name of only spaces counts as empty, even though the password is filled in.
        user.setText("  ");
        password.setText("pw");
        assertFalse(save.isEnabled());
        assertEquals(app.getString(R.string.password_dialog_error_username), userError.getText().toString());
        // The character outside the basic set is dropped from the field as it is typed, and the
        // field's error text explains why. The password field behaves the same way.
        user.setText("ali\u00e7e");
        assertEquals("alie", user.getText().toString());
        assertEquals(app.getString(R.string.ftp_account_only_support_basic_character), userError.getText().toString());
        password.setText("p\u00e7w");
        assertEquals("pw", password.getText().toString());
        assertEquals(app.getString(R.string.ftp_account_only_support_basic_character), passwordError.getText().toString());
        // With both fields valid, saving is enabled and the password error is cleared to an empty
        // string.
        user.setText("bob");
        assertTrue(save.isEnabled());
        assertEquals("", passwordError.getText().toString());
    }
}
