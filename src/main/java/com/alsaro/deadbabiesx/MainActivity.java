/*
 * Runs an SDL-based native game in an Android activity, unpacks the bundled assets into app
 * storage on first launch, and provides LAN multiplayer dialogs that drive native host, join,
 * start and cancel functions. showLanSetup can be called from any thread because it posts to the
 * UI thread. Choosing Host or Join calls lanHost or lanJoin, then showLanLobby polls lanStatus
 * every 200 ms on the main looper until it reports PLAYING. The lanHandler, lanPoll and lanDialog
 * fields are shared between the lobby and the lifecycle callbacks, which cancel LAN activity on
 * pause and stop polling and dismiss the dialog on destroy.
 */
package com.alsaro.deadbabiesx;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity
{
    /**
     * Bound to the main looper so the poll runnable can update dialog views directly.
     */
    private final Handler lanHandler = new Handler(Looper.getMainLooper());
    private AlertDialog lanDialog;
    private Runnable lanPoll;
    /**
     * Set only once the setup dialog has been opened, so onPause and onDestroy call lanCancel only
     * after LAN setup has been used at least once.
     */
    private boolean lanLoaded = false;

    @Override
    protected String[] getLibraries()
    {
        // SDLActivity loads these native libraries in the listed order.
        return new String[] { "SDL2", "main" };
    }

    private static native void lanHost(boolean superWeapons);
    private static native void lanJoin(String host);
    private static native void lanStart();
    private static native void lanCancel();
    private static native String lanStatus();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try {
            // The marker file is written only after the whole copy succeeds, so an interrupted
            // copy is repeated on the next launch.
            File ready = new File(getFilesDir(), "assets-v2.ready");
            if (!ready.exists()) {
                copyAsset("", getFilesDir());
                try (FileOutputStream f = new FileOutputStream(ready)) { f.write(1); }
            }
        } catch (IOException e) {
            // super.onCreate is still called before the error dialog is shown, and the return
            // skips the second call below.
            super.onCreate(savedInstanceState);
            new AlertDialog.Builder(this)
                .setMessage("Unable to prepare game files: " + e.getMessage())
                .setPositiveButton("Close", (dialog, id) -> finish())
                .show();
            return;
        }
        super.onCreate(savedInstanceState);
    }

    public void showLanSetup(boolean superWeapons)
    {
        runOnUiThread(() -> {
            // The activity may already be closing by the time the posted runnable runs.
            if (isFinishing() || isDestroyed())
                return;
            lanLoaded = true;
            new AlertDialog.Builder(this)
                .setTitle("LAN multiplayer")
                .setMessage("Connect every phone to the same Wi-Fi and install the same game version. One phone hosts; the others join its Wi-Fi IP. Up to four phones. A guest Wi-Fi network may block phones from connecting to each other.")
                .setPositiveButton("Host", (dialog, id) -> {
                    lanHost(superWeapons);
                    showLanLobby(true);
                })
                .setNeutralButton("Join", (dialog, id) -> {
                    final EditText input = new EditText(this);
                    input.setSingleLine(true);
                    input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
                    input.setHint("Host IP, e.g. 192.168.1.20");
                    new AlertDialog.Builder(this)
                        .setTitle("Join LAN game")
                        .setView(input)
                        .setPositiveButton("Connect", (dialog2, id2) -> {
                            // The trimmed text is passed to native code without further checks.
                            lanJoin(input.getText().toString().trim());
                            showLanLobby(false);
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
                })
                .setNegativeButton("Cancel", null)
                .show();
        });
    }

    private String wifiAddresses()
    {
        StringBuilder out = new StringBuilder();
        try {
            for (Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
                    nets.hasMoreElements();) {
                NetworkInterface net = nets.nextElement();
                if (!net.isUp() || net.isLoopback())
                    continue;
                for (Enumeration<InetAddress> addrs = net.getInetAddresses();
                        addrs.hasMoreElements();) {
                    InetAddress addr = addrs.nextElement();
                    if (addr instanceof Inet4Address && addr.isSiteLocalAddress()) {
                        if (out.length() > 0)
                            out.append(" / ");
                        out.append(addr.getHostAddress());
                    }
                }
            }
        } catch (Exception exception) {
        }
        return out.length() > 0 ? out.toString() : "Check Wi-Fi network details in Android Settings";
    }

    private void showLanLobby(boolean host)
    {
        // Stops any earlier poll so that reopening the lobby never leaves two loops running.
        if (lanPoll != null)
            lanHandler.removeCallbacks(lanPoll);
        final TextView status = new TextView(this);
        status.setPadding(24, 20, 24, 20);
        status.setTextSize(17);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        if (host) {
            final TextView info = new TextView(this);
            info.setPadding(24, 16, 24, 0);
            info.setText("Your Wi-Fi IP: " + wifiAddresses()
                + "\nPort: 39828 (TCP). Guests enter your IP. The host's Mega Weapons setting applies to everyone.");
            layout.addView(info);
        }
        layout.addView(status);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle(host ? "Host LAN room" : "Join LAN room")
            .setView(layout)
            .setNegativeButton("Cancel", (dialog, id) -> lanCancel())
            .setOnCancelListener(dialog -> lanCancel());
        if (host)
            builder.setPositiveButton("Start match", (dialog, id) -> {});
        lanDialog = builder.create();
        lanDialog.show();
        // Replace the default listener so pressing Start does not close the dialog
        if (host)
            lanDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> lanStart());
        lanPoll = new Runnable() {
            @Override
            public void run()
            {
                // Once the dialog is closed, the loop ends without reposting.
                if (lanDialog == null || !lanDialog.isShowing())
                    return;
                String current = lanStatus();
                // A PLAYING status closes the lobby and ends polling.
                if (current.equals("PLAYING")) {
                    lanDialog.dismiss();
                    lanDialog = null;
                    return;
                }
                status.setText(current);
                // Start is only possible while hosting with more than one player
                if (host)
                    lanDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(current.startsWith("HOST:") && !current.startsWith("HOST: 1 "));
                // Reposts itself, which gives a 200 ms polling interval.
                lanHandler.postDelayed(this, 200);
            }
        };
        lanHandler.post(lanPoll);
    }

    @Override
    protected void onPause()
    {
        // Leaving the activity cancels any hosting or joining that is in progress.
        if (lanLoaded)
            lanCancel();
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        if (lanLoaded)
            lanCancel();
        if (lanPoll != null)
            lanHandler.removeCallbacks(lanPoll);
        if (lanDialog != null) {
            lanDialog.dismiss();
            lanDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Recursively mirrors the asset tree under target. An asset path that lists children is
     * treated as a directory, and an empty or null listing is treated as a file. The root path ""
     * lists the top-level assets.
     */
    private void copyAsset(String source, File target) throws IOException
    {
        String[] children = getAssets().list(source);
        if (children != null && children.length != 0) {
            if (!target.isDirectory() && !target.mkdirs())
                throw new IOException("Cannot create game folder");
            for (String child : children)
                copyAsset(source.isEmpty() ? child : source + "/" + child,
                    new File(target, child));
        } else {
            // The data is written to a .tmp sibling and then renamed, so target never holds a
            // half-written file.
            File partial = new File(target.getPath() + ".tmp");
            try (InputStream in = getAssets().open(source);
                    OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65536];
                int length;
                while ((length = in.read(buffer)) != -1)
                    out.write(buffer, 0, length);
            }
            // A failed rename throws an exception, which aborts onCreate's copy before the ready
            // marker is written.
            if (!partial.renameTo(target))
                throw new IOException("Cannot install " + source);
        }
    }
}
