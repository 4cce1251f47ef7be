/*
 * Runs one whole reader configuration through the flow controller under Robolectric. The test logs
 * in against a StubServer, then discovers and selects the paired reader over Bluetooth, then
 * connects and configures it. Finally it compares each configuration file saved in the app's files
 * directory, byte for byte, with what the reader received. setUp builds the reader, SDK,
 * extensions and controller in that order, and tearDown takes them down roughly in reverse. Every
 * listener callback is written as a short string into the shared events list, which waitFor polls
 * and prints when it times out.
 */
package de.evlabex.accept.extension.refactor;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import de.evlabex.accept.extension.thyron.ThyronPreferences;
import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.ApiResult;
import de.evlabex.accept.sdk.extensions.Device;
import de.evlabex.accept.sdk.extensions.PaymentFlowController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import reader.FakeReader;
import stub.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader's configuration through the flow controller, as the mPOS screen drives it, against
 * the stand-in reader on Robolectric's Bluetooth: each file the backend gives arrives whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AcceptThyronPaymentFlowControllerTest {

    private Application app;
    private StubServer server;
    private FakeReader reader;
    private AcceptThyronPaymentFlowController flow;
    /**
     * Callback names in arrival order, such as "progress X" or "success true"; both the discovery
     * delegate and the configure listener write here, and a timeout message quotes it.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted on the application's shadow before the reader pairs and the SDK loads its
        // extensions, so the Bluetooth calls made during setup and discovery find the permissions
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT);
        reader = new FakeReader(10203040L, "1.9.4", "A0000000031010");
        // Pairing happens before the controller exists, so discover() can find the reader among
        // the devices offered.
        reader.pair();
        server = new StubServer(0);
        // The server's own url() is used with a trailing slash appended, so the SDK's requests go
        // to this test's server.
        AcceptSDK.init(app, "client", "secret", server.url() + "/");
        AcceptSDK.loadExtensions(app, null, false, false);
        // Built only after init and loadExtensions, so the controller starts with the SDK already
        // set up.
        flow = new AcceptThyronPaymentFlowController(false, false, false);
        // the transport publishes the adapter state on the main thread
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // The flow is cancelled before the reader stops, and the SDK is finished before the server
        // stops, so nothing still in use is pulled away first.
        flow.cancelPaymentFlow();
        reader.stop();
        AcceptSDK.finish();
        server.stop();
        // a new test is a new app process: no preferences object of the last one
        try {
            // Clears the static mInstance so the next getInstance call builds a new preferences
            // object and does not carry the last test's config file names over.
            java.lang.reflect.Field instance = ThyronPreferences.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the run, instead of silently letting state leak
            // between tests.
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the first device offered, or null. The delegate selects devices.get(0) at once, so
     * the result is only non-null if discoverDevices delivers the list before it returns. A null
     * here is passed straight into connectAndConfigure.
     */
    private Device discover() {
        final List<Device> found = new ArrayList<>();
        flow.discoverDevices(app, new PaymentFlowController.SpireDiscoverDelegate() {
            @Override
            public void onDiscoveryError(PaymentFlowController.DiscoveryError error, String message) {
                // Errors are only recorded, and the test then fails through the waitFor timeout,
                // whose message shows them.
                events.add("discoveryError " + error);
            }

            @Override
            public void onDiscoveredDevices(List<Device> devices, PaymentFlowController.SelectDeviceDelegate select) {
                found.addAll(devices);
                select.onDeviceSelected(devices.get(0));
            }
        });
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Polls the condition for up to 15 s. Each round advances the paused main looper's clock by 20
     * ms so delayed posts fire, then sleeps 10 ms of real time so background threads can progress.
     * A final idle and a fresh check decide the assertion, so a condition that turns true on the
     * last round still passes.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out; events " + events + ", reader got " + reader.received(), condition.call());
    }

    private PaymentFlowController.ConfigureListener configureListener() {
        return new PaymentFlowController.ConfigureListener() {
            @Override
            public void onConfigurationStarted() {
                events.add("started");
            }

            @Override
            public void onConfigurationInProgress(PaymentFlowController.ConfigProgressState state, String details) {
                events.add("progress " + state);
            }

            @Override
            public void onConfigureSuccess(boolean restarted) {
                events.add("success " + restarted);
            }

            @Override
            public void onConfigureError(PaymentFlowController.Error error, String details) {
                events.add("error " + error + " " + details);
            }
        };
    }

    /**
     * Same credentials as the server's account; the outcome arrives through the callback, so the
     * result list is awaited before it is read.
     */
    private void login() throws Exception {
        final List<ApiResult> result = new ArrayList<>();
        AcceptSDK.login("ravi.mpos@example.com", "Mpos@101", (apiResult, o) -> result.add(apiResult));
        waitFor(() -> !result.isEmpty());
        // The description becomes the failure message when the login is refused.
        assertTrue(result.get(0).getDescription(), result.get(0).isSuccess());
    }

    @Test
    public void configurationFilesAreUploadedAndTheReaderRestarts() throws Exception {
        // the log-in step fetches the reader configuration from the backend
        login();
        flow.connectAndConfigure(app, discover(), configureListener(), false);
        // Both conditions are needed: the "success true" callback shows the controller reported a
        // restart, and reader.restarted() shows the reader actually received one.
        waitFor(() -> events.contains("success true") && reader.restarted());
        String[] names = ThyronPreferences.getInstance(app).getConfigFiles();
        // The login step is expected to have stored exactly six file names in the preferences.
        assertEquals(6, names.length);
        for (String name : names) {
            // Each file is read under the "thyron_" prefix in the files directory and must equal
            // the entry the reader holds under "F:\" followed by the same name.
            byte[] fetched = Files.readAllBytes(new File(app.getFilesDir(), "thyron_" + name).toPath());
            assertArrayEquals(name, fetched, reader.files().get("F:\\" + name));
        }
    }
}
