/*
 * Tests the GalreVexLogin activity. On launch it asks for Bluetooth when the adapter is off, then
 * explains and requests location permission. It fills in saved sign-in data and goes straight to
 * DeviceList when a phone number is saved. The login button is enabled only for a non-blank phone
 * and a password of seven or more characters, and it gets its click listener once location is
 * granted. Signing in against the local web service either saves the phone and password and opens
 * DeviceList, or shows the service's message in an alert.
 */
package com.zalvemex.updater;

import static com.zalvemex.updater.DeviceListTest.awaitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import standin.WebServiceStandIn;

/** Jobs 12 and 13: the sign-in screen's start, its checks, and signing in. */
@RunWith(RobolectricTestRunner.class)
public class GalreVexLoginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private WebServiceStandIn web;

    @Before
    public void setUp() throws Exception {
        // Clearing the activity's static instance keeps one test's activity from reaching the next
        // launch.
        ReflectionHelpers.setStaticField(GalreVexLogin.class, "instance", null);
        web = new WebServiceStandIn(0);
        WebDataRequest.setDomainURL(web.url());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Location is granted by default, so only the test that denies it goes through the
        // permission flow.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        web.stop();
    }

    private GalreVexLogin launch() {
        return Robolectric.buildActivity(GalreVexLogin.class).setup().get();
    }

    private static String text(GalreVexLogin a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    private static void type(GalreVexLogin a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Job 12: branded action bar; the saved phone and password are filled in. */
    @Test
    public void startShowsBrandedFormWithSavedSignIn() throws Exception {
        Common.savePassword(app, "secret12");
        GalreVexLogin a = launch();
        Object container = a.findViewById(R.id.action_bar_container);
        // The action bar's background is read from the container's private mBackground field,
        // which must be a ColorDrawable.
        ColorDrawable bar = ReflectionHelpers.getField(container, "mBackground");
        assertEquals(Color.parseColor("#a61b2d"), bar.getColor());
        // Only the saved password is filled in; the phone stays empty, so the button stays
        // disabled and no activity starts.
        assertEquals("", text(a, R.id.etphonenumber));
        assertEquals("secret12", text(a, R.id.etpassword));
        assertFalse(a.findViewById(R.id.btnlogin).isEnabled());
        type(a, R.id.etphonenumber, "5551234567");
        assertTrue(a.findViewById(R.id.btnlogin).isEnabled());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /** Job 12: Bluetooth off asks to enable it; then location is explained and requested. */
    @Test
    public void missingBluetoothAndLocationAreAskedFor() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        GalreVexLogin a = launch();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.intent.getAction());
        // No location dialog appears yet; it waits until the Bluetooth request has a result.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is enabled before the result is delivered, as the user turning it on would
        // do.
        shadowOf(a).receiveResult(asked.intent, android.app.Activity.RESULT_OK, null);
        // Moving the looper clock 150 ms lets the delayed work after the result run, and that work
        // shows the explanation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(explain.isShowing());
        assertTrue(shadowOf(explain).getMessage().toString().contains("location permissions"));
        // Permission is not requested while the explanation is showing; dismissing it starts the
        // request.
        assertNull(shadowOf(a).getLastRequestedPermission());

        explain.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Until location is granted the button has no click listener, so it can't start a sign-in.
        assertFalse(a.findViewById(R.id.btnlogin).hasOnClickListeners());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered by calling the result callback directly with the last request's
        // code.
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(a.findViewById(R.id.btnlogin).hasOnClickListeners());
    }

    /** Job 12: the button needs a phone number and a password of at least 7 characters. */
    @Test
    public void loginButtonNeedsPhoneAndSevenCharacterPassword() {
        GalreVexLogin a = launch();
        assertFalse(a.findViewById(R.id.btnlogin).isEnabled());
        type(a, R.id.etpassword, "1234567");
        // The check runs on every text change: 6 characters are too few and 7 are enough, and a
        // phone of one space counts as empty.
        assertFalse("empty phone", a.findViewById(R.id.btnlogin).isEnabled());
        type(a, R.id.etphonenumber, "5551234567");
        assertTrue(a.findViewById(R.id.btnlogin).isEnabled());
        type(a, R.id.etpassword, "123456");
        assertFalse("6 characters", a.findViewById(R.id.btnlogin).isEnabled());
        type(a, R.id.etpassword, "1234567");
        assertTrue("7 characters", a.findViewById(R.id.btnlogin).isEnabled());
        type(a, R.id.etphonenumber, " ");
        assertFalse("blank phone", a.findViewById(R.id.btnlogin).isEnabled());
    }

    /** Job 13: a right sign-in is saved and opens the device list; a wrong one shows why. */
    @Test
    public void signInAgainstTheService() throws Exception {
        GalreVexLogin a = launch();
        type(a, R.id.etphonenumber, "5551234567");
        type(a, R.id.etpassword, "wrongpass");
        a.findViewById(R.id.btnlogin).performClick();
        // With a wrong password, the service's message is shown in an alert, nothing is saved and
        // the screen stays open.
        awaitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("The phone number or password is not right.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", Common.getPhoneNumber(app));
        assertFalse(a.isFinishing());

        type(a, R.id.etpassword, "secret12");
        a.findViewById(R.id.btnlogin).performClick();
        // Success finishes this activity, starts DeviceList, and saves both the phone and the
        // password.
        awaitUntil(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DeviceList.class.getName(), next.getComponent().getClassName());
        assertEquals("5551234567", Common.getPhoneNumber(app));
        assertEquals("secret12", Common.getPassword(app));
    }

    /** Job 13: a saved phone number goes straight to the device list. */
    @Test
    public void savedPhoneGoesStraightToDeviceList() {
        // A saved phone number is enough: the screen fills it in, finishes at once and opens
        // DeviceList.
        Common.savePhoneNumber(app, "5559876543");
        GalreVexLogin a = launch();
        assertEquals("5559876543", text(a, R.id.etphonenumber));
        assertTrue(a.isFinishing());
        assertEquals(DeviceList.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
