/*
 * Drives MainActivity under Robolectric and checks its asset setup and LAN lobby dialogs. start()
 * builds the activity and keeps its controller, so the @After close() can tear it down; tests that
 * call close() themselves start a new activity afterwards. The helpers idle the main looper and
 * then read the latest AlertDialog, press its buttons, or poll the last TextView of a lobby until
 * its status matches. lanSetup opens the "LAN multiplayer" dialog, and the host and join tests
 * continue from it.
 */
package com.alsaro.deadbabiesx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

// MainActivity started from the launcher intent; the tests call showLanSetup as the game's menu
// does, and sockets on 127.0.0.1 play the other phones. `launch` alone is the README's start.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The launch test expects assets to be copied here, along with the "assets-v2.ready" marker.
     */
    private final File files = context.getFilesDir();
    private ActivityController<MainActivity> controller;

    private MainActivity start()
    {
        controller = Robolectric.buildActivity(MainActivity.class,
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        return controller.get();
    }

    @After
    public void close()
    {
        // Runs after every test, so each test must have called start() (directly or through
        // lanSetup or join), or controller is null.
        controller.pause().stop().destroy();
    }

    private static AlertDialog dialog()
    {
        // Posted main-thread work has to run before the newest dialog exists; when none was shown,
        // the result is null, as launch checks.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title()
    {
        return shadowOf(dialog()).getTitle().toString();
    }

    private static void press(int button)
    {
        dialog().getButton(button).performClick();
        // Idling after the click shows any dialog the click handler opened before the next
        // dialog() call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Runs the 200 ms polls until the status starts with `expected` or the lobby is "closed".
    private static void poll(AlertDialog lobby, String expected) throws Exception
    {
        ViewGroup layout = (ViewGroup) shadowOf(lobby).getView();
        // The status line is the dialog view's last child; its first child holds details such as
        // the port.
        TextView status = (TextView) layout.getChildAt(layout.getChildCount() - 1);
        // Makes at most 50 rounds: a 10 ms real sleep lets socket threads work, then the looper
        // clock advances 200 ms, so about 10 s of polls.
        for (int i = 0; i < 50 && lobby.isShowing() && !status.getText().toString().startsWith(expected); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // A dismissed dialog counts as "closed", so poll(lobby, "closed") waits for dismissal; the
        // failure message shows the last status.
        assertTrue(status.getText() + "", (lobby.isShowing() ? status.getText() + "" : "closed").startsWith(expected));
    }

    private static Socket phone() throws Exception
    {
        Socket phone = new Socket("127.0.0.1", 39828);
        // The 5 s read timeout stops a read from hanging when the app never writes.
        phone.setSoTimeout(5000);
        return phone;
    }

    private MainActivity lanSetup(boolean superWeapons) throws Exception
    {
        MainActivity activity = start();
        Thread menu = new Thread(() -> activity.showLanSetup(superWeapons));
        menu.start();
        // join() waits for showLanSetup to return before title() idles the looper to show the
        // posted dialog.
        menu.join();
        assertEquals("LAN multiplayer", title());
        return activity;
    }

    @Test
    public void launch() throws Exception
    {
        File copied = new File(files, "images/android-logo-mask.png");
        try (InputStream asset = start().getAssets().open("images/android-logo-mask.png")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copied.toPath()));
        }
        // The copy must leave no .tmp file beside it.
        assertFalse(new File(files, "images/android-logo-mask.png.tmp").exists());
        assertTrue(new File(files, "assets-v2.ready").exists());
        assertNull(dialog());
        close();
        // With the marker kept, a second start must not copy the deleted file again.
        copied.delete();
        start();
        assertFalse(copied.exists());
    }

    @Test
    public void setupFailureShowsTheReasonAndWritesNoMarker() throws Exception
    {
        // A plain file named "images" blocks creation of the folder.
        new File(files, "images").createNewFile();
        MainActivity activity = start();
        assertEquals("Unable to prepare game files: Cannot create game folder", shadowOf(dialog()).getMessage().toString());
        assertFalse(new File(files, "assets-v2.ready").exists());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lanSetupShowsNothingOnceFinishing() throws Exception
    {
        MainActivity activity = lanSetup(false);
        AlertDialog shown = dialog();
        activity.finish();
        activity.showLanSetup(false);
        // Once finishing, showLanSetup opens no new dialog, so the latest one is unchanged.
        assertSame(shown, dialog());
    }

    @Test
    public void hostStartsTheMatchForEveryGuestWithTheHostsSetting() throws Exception
    {
        lanSetup(true);
        press(AlertDialog.BUTTON_POSITIVE);
        AlertDialog lobby = dialog();
        assertEquals("Host LAN room", title());
        assertTrue(((TextView) ((ViewGroup) shadowOf(lobby).getView()).getChildAt(0)).getText().toString().contains("Port: 39828"));
        // The host counts itself, so the room starts at 1, and Start stays disabled until a guest
        // joins.
        poll(lobby, "HOST: 1 ");
        assertFalse(lobby.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        Socket[] guests = { phone(), phone(), phone() };
        try (Socket fifth = phone()) {
            poll(lobby, "HOST: 4 ");
            // Three guests plus the host fill four places; the fifth connection reads -1 because
            // the host closes it.
            assertEquals(-1, fifth.getInputStream().read());
        }
        guests[2].close();
        poll(lobby, "HOST: 3 ");
        assertTrue(lobby.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        lobby.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Start does not dismiss the lobby at once; each guest first reads byte 1, the
        // super-weapons setting passed as true.
        assertTrue(lobby.isShowing());
        assertEquals(1, guests[0].getInputStream().read());
        assertEquals(1, guests[1].getInputStream().read());
        poll(lobby, "closed");
    }

    private AlertDialog join(String ip) throws Exception
    {
        lanSetup(false);
        press(AlertDialog.BUTTON_NEUTRAL);
        ((EditText) shadowOf(dialog()).getView()).setText(ip);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Join LAN room", title());
        return dialog();
    }

    @Test
    public void joinWaitsForTheHostsStart() throws Exception
    {
        // This ServerSocket plays the host; writing byte 0 as the start signal closes the guest's
        // lobby.
        try (ServerSocket host = new ServerSocket(39828)) {
            AlertDialog lobby = join(" 127.0.0.1 ");
            try (Socket guest = host.accept()) {
                poll(lobby, "Joined");
                guest.getOutputStream().write(0);
                poll(lobby, "closed");
            }
        }
    }

    @Test
    public void joinShowsASentenceForAnEmptyFieldOrNoRoom() throws Exception
    {
        poll(join(""), "Enter the host's Wi-Fi IP address.");
        close();
        // Nothing listens on the port here, so the connection fails with a "No LAN room found"
        // sentence.
        poll(join("127.0.0.1"), "No LAN room found: ");
    }

    @Test(expected = ConnectException.class)
    public void pauseClosesTheHostsPort() throws Exception
    {
        lanSetup(false);
        press(AlertDialog.BUTTON_POSITIVE);
        phone().close();
        // The first phone() showed the port open; after pause and resume, this connect must fail
        // with the expected ConnectException.
        controller.pause().resume();
        phone().close();
    }
}
