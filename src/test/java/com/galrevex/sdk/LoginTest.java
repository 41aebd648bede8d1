/*
 * Tests GalreVexSDK sign-in, the WebDataRequest transport against a local web service, and
 * VPCredential status at given times. It also holds two helpers that the other SDK tests import.
 * waitFor drives Robolectric's main looper while background work finishes, and forgetInstances
 * resets singletons by reflection. The login helper starts a sign-in, checks that it was accepted,
 * and waits for its callback.
 */
package com.galrevex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private WebServiceStandIn web;
    private VPError result;
    private List<VPCredential> credentials;
    private GalreVexSDK sdk;

    @Before
    public void setUp() throws Exception {
        web = new WebServiceStandIn(0);
        GalreVexSDK.setDomainURL(web.url());
        sdk = GalreVexSDK.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /** Idles the main looper (100 ms of its clock every 10 ms) until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 20-second limit is wall-clock time; each round moves the looper's own clock 100 ms
        // so that delayed posts run, then sleeps 10 ms so other threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checking the condition once more lets a success that lands right at the deadline still
        // pass.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Drops the shared instance of each class, so the next getInstance makes a new one. */
    static void forgetInstances(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            // Each class must declare a static field named instance, or getDeclaredField throws
            // NoSuchFieldException; being static, it is set with a null target.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private void login(String phone, String password) throws Exception {
        result = null;
        // A lambda can only write through an effectively final holder, so a one-slot array marks
        // that the callback ran.
        Object[] done = new Object[1];
        // assertSame requires the immediate return to be the RET_BT_SUCCESS object itself, meaning
        // the request was started.
        assertSame(GalreVexSDK.RET_BT_SUCCESS, sdk.login(new VPUser(null, null, null, phone, password, 1, null),
                (r, c) -> { result = r; credentials = c; done[0] = r; }));
        waitFor(() -> done[0] != null);
    }

    @Test
    public void loginHandsOutCredentials() throws Exception {
        login("5551234567", "secret12");
        assertEquals(result.message, 0, result.code);
        assertEquals(2, credentials.size());
        VPCredential front = credentials.get(0);
        assertEquals("100", front.serial_number);
        assertEquals("pin-100", front.identifier);
        assertEquals("Main office", front.name);
        assertEquals("", front.street2);
        assertEquals("Springfield", front.city);
        assertEquals("", credentials.get(1).phone);
        // A successful sign-in leaves a non-empty session id on WebDataRequest.
        assertFalse(WebDataRequest.getSessionId().isEmpty());
    }

    @Test
    public void loginFailures() throws Exception {
        // An empty password is refused synchronously with code 814 before any request, so the null
        // callback is never reached.
        assertEquals(814, sdk.login(new VPUser(null, null, null, "5551234567", "", 1, null), null).code);

        login("5551234567", "wrong-password");
        assertEquals(1, result.code);
        assertEquals("The phone number or password is not right.", result.message);
        assertNull(credentials);

        // With the service stopped, the same valid sign-in fails with code 17 instead of a server
        // answer.
        web.stop();
        login("5551234567", "secret12");
        assertEquals(17, result.code);
    }

    @Test
    public void credentialStatusAtATime() throws Exception {
        login("5551234567", "secret12");
        VPCredential front = credentials.get(0);
        VPCredential expired = credentials.get(1);
        // Each credential is checked at several times. The first is ACTIVE at 0 and at 1800000000
        // but INACTIVE at 1600000000. The second is EXPIRED at 0 and at 1600000001 but INACTIVE at
        // 1400000000.
        assertEquals(VPCredential.ACTIVE, front.getStatus(0));
        assertEquals(VPCredential.EXPIRED, expired.getStatus(0));
        assertEquals(VPCredential.ACTIVE, front.getStatus(1800000000L));
        assertEquals(VPCredential.INACTIVE, front.getStatus(1600000000L));
        assertEquals(VPCredential.EXPIRED, expired.getStatus(1600000001L));
        assertEquals(VPCredential.INACTIVE, expired.getStatus(1400000000L));
    }

    @Test
    public void webRequestTimesOut() throws Exception {
        // The socket is bound with a backlog of 1 and is never accepted from, so the request can
        // connect but gets no reply; it must end with error 18.
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Object[] done = new Object[1];
            UIHandler handler = new UIHandler() {
                @Override
                public void returnToUI(Message msg) {
                    done[0] = getData();
                }
            };
            new WebDataRequest("http://127.0.0.1:" + silent.getLocalPort() + "/login", new JSONObject(), handler, 1).post();
            waitFor(() -> done[0] != null);
            assertEquals(18, ((WebData) done[0]).getError());
        }
    }

    @Test
    public void aRequestPostedAgainIsAnsweredAgain() throws Exception {
        int[] answers = new int[1];
        UIHandler handler = new UIHandler() {
            @Override
            public void returnToUI(Message msg) {
                answers[0]++;
            }
        };
        WebDataRequest request = new WebDataRequest(web.url() + "/login", new JSONObject(), handler, 5);
        request.post();
        waitFor(() -> answers[0] == 1);
        // Posting the same request object again must send and be answered again, taking the count
        // from 1 to 2.
        request.post();
        waitFor(() -> answers[0] == 2);
    }
}
