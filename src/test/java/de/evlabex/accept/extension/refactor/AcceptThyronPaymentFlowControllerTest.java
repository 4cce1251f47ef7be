package de.evlabex.accept.extension.refactor;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import de.evlabex.accept.extension.thyron.ThyronPreferences;
import de.evlabex.accept.extension.thyron.ThyronTerminal;
import de.evlabex.accept.sdk.AcceptSDK;
import de.evlabex.accept.sdk.ApiResult;
import de.evlabex.accept.sdk.model.Payment;
import de.evlabex.accept.sdk.model.PaymentItem;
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
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Currency;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import reader.FakeReader;
import stub.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reader jobs through the flow controller, as the mPOS screen drives it, against the stand-in
 * reader on Robolectric's Bluetooth.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AcceptThyronPaymentFlowControllerTest {

    private Application app;
    private StubServer server;
    private FakeReader reader;
    private AcceptThyronPaymentFlowController flow;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT);
        reader = new FakeReader(10203040L, "1.9.4", "A0000000031010");
        reader.pair();
        server = new StubServer(0);
        AcceptSDK.init(app, "client", "secret", server.url() + "/");
        AcceptSDK.loadExtensions(app, null, false, false);
        flow = new AcceptThyronPaymentFlowController(false, false, false);
        // the transport publishes the adapter state on the main thread
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        flow.cancelPaymentFlow();
        reader.stop();
        AcceptSDK.finish();
        server.stop();
        // a new test is a new app process: no preferences object of the last one
        try {
            java.lang.reflect.Field instance = ThyronPreferences.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Device discover() {
        final List<Device> found = new ArrayList<>();
        flow.discoverDevices(app, new PaymentFlowController.SpireDiscoverDelegate() {
            @Override
            public void onDiscoveryError(PaymentFlowController.DiscoveryError error, String message) {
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


    private void login() throws Exception {
        final List<ApiResult> result = new ArrayList<>();
        AcceptSDK.login("ravi.mpos@example.com", "Mpos@101", (apiResult, o) -> result.add(apiResult));
        waitFor(() -> !result.isEmpty());
        assertTrue(result.get(0).getDescription(), result.get(0).isSuccess());
    }

    /** The reader was configured with the backend's configuration on an earlier connection. */
    private void readerConfiguredBefore() {
        ThyronTerminal terminal = new ThyronTerminal();
        terminal.setSerialNo(10203040L);
        ThyronPreferences preferences = ThyronPreferences.getInstance(app);
        preferences.rememberThyronConfigUpdated(terminal, preferences.getThyronConfVerionFromBC());
    }

    private void pay(String amount, final List<Object> outcome) {
        AcceptSDK.startPayment();
        AcceptSDK.setCurrency("INR");
        AcceptSDK.addPaymentItem(new PaymentItem(1, "Card payment", new BigDecimal(amount), 0f));
        flow.startPaymentFlow(discover(), new BigDecimal(amount).movePointRight(2).longValue(), Currency.getInstance("INR"),
                new PaymentFlowController.PaymentFlowDelegate() {
                    @Override
                    public void onPaymentFlowUpdate(PaymentFlowController.Update update) {
                        events.add("update " + update);
                    }

                    @Override
                    public void onPaymentFlowError(PaymentFlowController.Error error, String details) {
                        events.add("error " + error + " " + details);
                        outcome.add(error);
                    }

                    @Override
                    public void onPaymentSuccessful(Payment payment, String transactionCertificate) {
                        events.add("success");
                        outcome.add(payment);
                    }

                    @Override
                    public void onSignatureRequested(PaymentFlowController.SignatureRequest signatureRequest) {
                        events.add("signature");
                    }

                    @Override
                    public void onSignatureConfirmationRequested(PaymentFlowController.SignatureConfirmationRequest request) {
                        events.add("signature confirmation");
                    }
                });
    }

    @Test
    public void chipPaymentGoesOnlineAndCompletes() throws Exception {
        login();
        readerConfiguredBefore();
        final List<Object> outcome = new ArrayList<>();
        pay("10.50", outcome);
        waitFor(() -> !outcome.isEmpty());
        Payment payment = (Payment) outcome.get(0);
        assertEquals(AcceptSDK.Status.APPROVED, payment.getStatus());
        assertEquals(new BigDecimal("10.50"), payment.getTotalAmount());
        assertTrue(payment.getCardNumber(), payment.getCardNumber().startsWith("476173"));
        // the issuer's answer went back to the reader, which then completed the transaction
        waitFor(() -> reader.received().contains("47"));
        assertTrue(reader.received().contains("46"));
    }

    @Test
    public void discoversThePairedReader() {
        Device device = discover();
        assertEquals(FakeReader.ADDRESS, device.id);
        assertEquals(FakeReader.NAME, device.displayName);
    }

    @Test
    public void connectReadsSerialAndFirmware() throws Exception {
        flow.connectAndConfigure(app, discover(), configureListener(), false);
        waitFor(() -> events.contains("success false"));
        assertEquals("10203040", AcceptSDK.getTerminalInfo().serialNumber);
        assertEquals("1.9.4", AcceptSDK.getTerminalInfo().firmwareVersion);
    }

    @Test
    public void readerThatTerminatesEndsInVoid() throws Exception {
        login();
        readerConfiguredBefore();
        reader.card = FakeReader.Card.TERMINATE;
        final List<Object> outcome = new ArrayList<>();
        pay("10.50", outcome);
        waitFor(() -> !outcome.isEmpty());
        assertEquals(PaymentFlowController.Error.ONLINE_PROCESSING_FAILED, outcome.get(0));
        assertTrue(events.toString(), events.contains("error ONLINE_PROCESSING_FAILED Error: "
                + app.getString(de.evlabex.accept.extension.thyron.R.string.thyron_extension_terminate_reason_CHIP_INITIATE_APPLICATION_PROCESSING_FAILURE)));
        assertFalse(reader.received().contains("42"));
    }

    @Test
    public void configurationFilesAreUploadedAndTheReaderRestarts() throws Exception {
        // the log-in step fetches the reader configuration from the backend
        login();
        flow.connectAndConfigure(app, discover(), configureListener(), false);
        waitFor(() -> events.contains("success true") && reader.restarted());
        String[] names = ThyronPreferences.getInstance(app).getConfigFiles();
        assertEquals(6, names.length);
        for (String name : names) {
            byte[] fetched = Files.readAllBytes(new File(app.getFilesDir(), "thyron_" + name).toPath());
            assertArrayEquals(name, fetched, reader.files().get("F:\\" + name));
        }
    }
}
