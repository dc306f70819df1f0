/*
 * Drives PayManager end to end against local servers. The tests cover init checks, the
 * order-number format and its switch to server time, order verification together with the request
 * the pay server receives, local failure codes, and shipment reports. The config server, the pay
 * server and OnlineConfig are set up once per process, while PayManager.init runs before every
 * test because some tests point it at other servers. Results arrive through Result callbacks,
 * which the tests await by idling the main looper.
 */
package app.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import onlineconfig.OnlineConfig;
import paybean.OrderInfo;
import paybean.OrderStatusInfo;
import paybean.PayConfig;
import paycallback.PayCallback;
import server.PayServer;
import server.RemoteConfigServer;

/**
 * The library's singletons live for the whole process, as in an app: one online-config init serves
 * every test.
 */
@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {
    /**
     * Static so the servers outlive each test instance; payServer == null marks the first setUp.
     */
    private static PayServer payServer;
    private static RemoteConfigServer configServer;
    private static Application app;

    /**
     * Records one callback; the fields are volatile so writes from whichever thread calls back are
     * seen by the polling test thread.
     */
    private static class Result implements PayCallback {
        volatile boolean done;
        volatile boolean success;
        volatile String code;
        volatile String msg;

        @Override
        public void onSuccess() {
            success = true;
            done = true;
        }

        @Override
        public void onFailed(String code, String msg) {
            this.code = code;
            this.msg = msg;
            // done is written last, so once await sees it, code and msg are already visible.
            done = true;
        }

        Result await() throws InterruptedException {
            waitFor(() -> done);
            return this;
        }
    }

    /**
     * Each turn idles the main looper so callbacks posted there run. The final assertTrue fails
     * the test if the condition still doesn't hold at the deadline, 15000 ms past the start as
     * System.currentTimeMillis reports it.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        if (payServer == null) {
            payServer = new PayServer();
            configServer = new RemoteConfigServer(Collections.singletonMap("greeting", "hello"));
            app = RuntimeEnvironment.getApplication();
            OnlineConfig.init(app, new OnlineConfig.Options().setContext(app).setServerUrl(configServer.getUrl()));
        }
        // Runs every time to restore the pay server URL that an earlier test may have replaced.
        PayManager.getInstance().init(RuntimeEnvironment.getApplication(), config(payServer.getUrl()));
    }

    private static PayConfig config(String serverUrl) {
        return new PayConfig().setAid("aid-1").setAppId("app-1").setServerUrl(serverUrl);
    }

    private static OrderInfo order(String orderNo) {
        return new OrderInfo().setOrderNo(orderNo).setProdId("gems").setThirdOrderNo("GPA.1")
                .setCredentials("token").setBizInfo("vip").setAmount("0.99").setCurrency("USD").setProdType(1).setProdNum(1);
    }

    /**
     * Blocks until the callback for this call has fired, then returns its record.
     */
    private static Result verify(OrderInfo orderInfo) throws InterruptedException {
        Result result = new Result();
        PayManager.getInstance().verifyOrder(orderInfo, result);
        return result.await();
    }

    private static Result report(OrderStatusInfo statusInfo) throws InterruptedException {
        Result result = new Result();
        PayManager.getInstance().reportSendStatus(statusInfo, result);
        return result.await();
    }

    @Test
    public void initRefusesAMissingContextOrConfig() {
        // Any RuntimeException subclass passes, so the exact type thrown isn't pinned down.
        assertThrows(RuntimeException.class, () -> PayManager.getInstance().init(null, config("x")));
        assertThrows(RuntimeException.class, () -> PayManager.getInstance().init(app, null));
    }

    @Test
    public void orderNumbersTakeTheServerTimeOnceKnown() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);
        // Needs no fetch to have happened in the process yet; until one does, order numbers use
        // the local clock.
        assertEquals(0L, OnlineConfig.getCacheAge());
        long before = System.currentTimeMillis();
        String local = PayManager.getInstance().genOrderNo("gems");
        // 25 digits: the first 17 are a yyyyMMddHHmmssSSS time stamp, and the remaining 8 aren't
        // checked here.
        assertTrue(local.matches("\\d{25}"));
        long localTime = format.parse(local.substring(0, 17)).getTime();
        assertTrue(localTime >= before && localTime <= System.currentTimeMillis());

        OnlineConfig.getInstance().refresh();
        waitFor(() -> OnlineConfig.getCacheAge() != 0);
        // The one-day jump happens before both reads, so the stamp must equal getCacheAge exactly.
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        String server = PayManager.getInstance().genOrderNo("gems");
        assertEquals(OnlineConfig.getCacheAge(), format.parse(server.substring(0, 17)).getTime());
    }

    @Test
    public void verifyOrderAnswersTheServersVerdict() throws Exception {
        payServer.setPaid(false);
        Result unpaid = verify(order("1001"));
        // The server's own code and message reach the callback unchanged.
        assertEquals("2001", unpaid.code);
        assertEquals("order not paid", unpaid.msg);

        JsonObject sent = payServer.getOrder("1001");
        // appId is read from the server's per-order record, while aid comes from the request body.
        assertEquals("app-1", payServer.getAppId("1001"));
        assertEquals("gems", sent.get("prodId").getAsString());
        assertEquals("aid-1", sent.get("aid").getAsString());
        // The order was built with prodType 1, yet the request is expected to carry 20.
        assertEquals(20, sent.get("prodType").getAsInt());
        // Only checks that the credentials appear somewhere in thirdInfo.
        assertTrue(sent.get("thirdInfo").getAsString().contains("token"));

        payServer.setPaid(true);
        assertTrue(verify(order("1002")).success);
    }

    @Test
    public void verifyOrderFailsLocallyForIncompleteOrdersAndBadTransport() throws Exception {
        Result incomplete = verify(order("1003").setCredentials(""));
        // -100 marks a local validation failure: the message names the empty field, and getOrder
        // shows nothing was sent.
        assertEquals("-100", incomplete.code);
        assertTrue(incomplete.msg.contains("credentials"));
        assertNull(payServer.getOrder("1003"));

        int closedPort;
        // The port is bound and then released by try-with-resources, so a connection to it is
        // expected to be refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PayManager.getInstance().init(app, config("http://127.0.0.1:" + closedPort));
        // -102 is expected when nothing answers on the port.
        assertEquals("-102", verify(order("1004")).code);

        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", exchange -> {
            byte[] body = "not encrypted".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        plain.start();
        try {
            PayManager.getInstance().init(app, config("http://127.0.0.1:" + plain.getAddress().getPort()));
            // -101 is expected when a server answers 200 with a body that isn't encrypted.
            assertEquals("-101", verify(order("1005")).code);
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void reportSendStatusMarksSeenOrdersShipped() throws Exception {
        payServer.setPaid(true);
        // The order is verified first so that the server knows it; an order it has never seen is
        // answered with 2002 below.
        verify(order("2001"));
        OrderStatusInfo status = new OrderStatusInfo().setOrderNo("2001").setPropertyId("gems").setPropertyCount(5);
        assertTrue(report(status).success);
        // The server records ship status 10 for the order, which is not the reported property
        // count of 5.
        assertEquals(Integer.valueOf(10), payServer.getShipStatus("2001"));

        // setOrderNo changes and returns the same status object, so the property id and count are
        // kept.
        assertEquals("2002", report(status.setOrderNo("unknown")).code);
        // Without a propertyId, the report fails locally with -100.
        assertEquals("-100", report(new OrderStatusInfo().setOrderNo("2003")).code);
    }
}
