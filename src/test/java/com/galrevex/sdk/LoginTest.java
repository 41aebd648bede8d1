package com.galrevex.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.WebServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private WebServiceStandIn web;
    private VPError result;
    private List<VPCredential> credentials;

    @Before
    public void setUp() throws Exception {
        web = new WebServiceStandIn(0);
        GalreVexSDK.setDomainURL(web.url());
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void loginHandsOutCredentials() throws Exception {
        GalreVexSDK sdk = GalreVexSDK.getInstance(RuntimeEnvironment.getApplication());
        VPError started = sdk.login(new VPUser(null, null, null, "5551234567", "secret12", 1, null), (r, c) -> { result = r; credentials = c; });
        assertSame(GalreVexSDK.RET_BT_SUCCESS, started);
        long end = System.currentTimeMillis() + 10000;
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(result.message, 0, result.code);
        assertEquals(2, credentials.size());
        assertEquals("100", credentials.get(0).serial_number);
        assertEquals(VPCredential.ACTIVE, credentials.get(0).getStatus(System.currentTimeMillis() / 1000));
    }
}
