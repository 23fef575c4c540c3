/*
 * Base of every test here. Before each test it starts a SchoolServer on a free port and points the
 * JVM's http and https proxy properties and trust store at it, so the app's requests reach that
 * server, and it grants the app its requested permissions. failRequests can reroute http to a
 * socket that hangs up. signIn writes the preferences a login leaves. launch builds and sets up a
 * screen. waitFor runs the main looper until a condition holds, so results from background threads
 * are seen.
 */
package com.cn.telnoza.szdt_bz;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.cn.telnoza.szdt_v2.util.SharedPreferencesUtil;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import server.SchoolServer;

/** Base of the app's tests: the app on a fresh stand-in server (stubs/server), reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class SchoolApp {
    protected SchoolServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, which port() then reports.
        server = SchoolServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.tlsPort()));
        // The trust store is the server's keystore, so TLS connections through tlsPort are
        // accepted.
        System.setProperty("javax.net.ssl.trustStore", SchoolServer.keystore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", SchoolServer.KEYSTORE_PASSWORD);
        app = RuntimeEnvironment.getApplication();
        // what an install grants the app
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    @After
    public void stopServer() throws IOException {
        server.stop();
        if (dead != null) {
            // Closing the hang-up socket makes its accept thread hit an IOException and end.
            dead.close();
        }
    }

    /**
     * Created on first use and kept for the rest of the test, so repeated calls share one socket
     * and thread.
     */
    private ServerSocket dead;

    /** While on, http requests reach a host that reads them and hangs up without an answer. */
    protected void failRequests(boolean on) throws IOException {
        if (dead == null) {
            // Listens on loopback on any free port, with a backlog of 50.
            dead = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> {
                while (true) {
                    try (Socket s = dead.accept()) {
                        // Reading until 300 ms of silence takes in the whole request; leaving the
                        // try then closes the socket with no answer.
                        s.setSoTimeout(300);
                        s.getInputStream().transferTo(OutputStream.nullOutputStream());
                    } catch (SocketTimeoutException e) {
                        // read all that came: hang up
                    } catch (IOException e) {
                        // Any other error, such as the socket closed in stopServer, ends the
                        // thread.
                        return;
                    }
                }
            });
            // A daemon thread does not keep the JVM running after the tests.
            t.setDaemon(true);
            t.start();
        }
        // Only the http proxy port is switched, so https requests still reach the server.
        System.setProperty("http.proxyPort", String.valueOf(on ? dead.getLocalPort() : server.port()));
    }

    /** Signs a seed user in, as LoginActivity leaves it. */
    protected void signIn(String userId, String userType, String stuId) {
        SharedPreferencesUtil.saveStringData(app, "userId", userId);
        SharedPreferencesUtil.saveStringData(app, "userType", userType);
        SharedPreferencesUtil.saveStringData(app, "stuId", stuId);
    }

    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        // setClass means callers' intents need no component. setup() runs the screen through
        // create, start and resume.
        return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
    }

    /** Runs the main looper until the condition holds (the server's replies arrive on other threads). */
    protected void waitFor(BooleanSupplier condition) {
        // Each wait gets 10 seconds before the test fails.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs queued main-looper tasks, then sleeps 10 ms so background threads can progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle, so work posted when the condition turned true also runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected Intent nextStarted() {
        // Removes and returns the next started intent, or null when there is none.
        return shadowOf(app).getNextStartedActivity();
    }

    protected Intent waitForStarted() {
        Intent[] started = new Intent[1];
        // nextStarted consumes the intent, so the array keeps the one that ended the wait.
        waitFor(() -> (started[0] = nextStarted()) != null);
        return started[0];
    }
}
