/*
 * Login screen that first makes sure Bluetooth is on and, on Android 6.0 and later, that fine
 * location is granted, then shows the phone-number and password form. While a Bluetooth or
 * permission request is outstanding, the checking flag holds setup back; each result callback
 * clears it and reruns the check 100 ms later. Once nothing is pending, the form is wired and
 * prefilled from saved values, and a saved phone number sends the user straight to DeviceList.
 * Pressing login passes the typed values to Common.authenticateManager, whose callback saves them
 * and opens DeviceList on return code 0, or shows the returned message.
 */
package com.zalvemex.updater;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import java.util.Map;

/**
 * The initial screen users see for logging into the app with their phone number and
 * password.
 */
public class GalreVexLogin extends AppCompatActivity 
{
	/**
	 * Request code sent with the Bluetooth enable intent; onActivityResult ignores it and reruns
	 * the whole check for any result.
	 */
	private static final int REQUEST_ENABLE_BT = 200;
	private static final int PERMISSION_REQUEST_FINE_LOCATION = 11;
	
	/**
	 * Set in onCreate; the authentication callback and startLogin go through it to start
	 * DeviceList and finish, so it must be set before checkPermissions runs.
	 */
	private static GalreVexLogin instance = null;
	/**
	 * True while a request is outstanding; it keeps the location request out of the pass that
	 * raised the Bluetooth one and keeps the form from being wired early.
	 */
	private boolean checking = false;

	public void showMessage (Context cntx, String message)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(cntx);

		alert.setMessage(message);

		AlertDialog dlg = alert.create();

		dlg.show();
	}

public void authenticateUser (final String userName, final String passWord)
{
		try
		{
			// Only exceptions thrown by this call itself reach the catch below; the outcome
			// arrives later through the callback, where retCode 0 means success.
			Common.authenticateManager(userName, passWord, new Common.IAuthenticateManagerCallback()
			{
				@Override
				public void onAuthenticateManager(int retCode, String message,
						Map<String, String> pins)
				{
					if (retCode == 0) {
						// Saved so the next launch prefills the form and startLogin can skip this
						// screen.
						Common.savePhoneNumber(GalreVexLogin.instance, userName);
						Common.savePassword(GalreVexLogin.instance, passWord);
						
						GalreVexLogin.instance.startActivity(new Intent(GalreVexLogin.instance, DeviceList.class));
						GalreVexLogin.instance.finish();
					} else {
						showMessage(GalreVexLogin.instance,message);
					}
				}
			});
		}
		catch (Exception ex)
		{
			showMessage(this, ex.toString());
		}
	}

	public void loginUser() 
	{
		String phonenumber=((EditText) findViewById(R.id.etphonenumber)).getText().toString();

		String password=((EditText) findViewById(R.id.etpassword)).getText().toString();

		authenticateUser(phonenumber, password);
	}

	/**
	 * Configures the buttons and click listeners for logging in.
	 */
	public void createLoginButtonClickListener()
	{
		findViewById(R.id.btnlogin).setEnabled(false);

		((EditText) findViewById(R.id.etphonenumber)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// Enabled only with a non-blank phone number and a password of at least 7
				// characters after trimming; for example, phone "555" with password " abc1234 " (7
				// once trimmed) enables it.
				if (s.toString().trim().length()==0){
					findViewById(R.id.btnlogin).setEnabled(false);
				}
				else if (((EditText) findViewById(R.id.etpassword)).getText().toString().trim().length()>=7) {
					findViewById(R.id.btnlogin).setEnabled(true);
				} else {
					findViewById(R.id.btnlogin).setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		((EditText) findViewById(R.id.etpassword)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count){
				// Same rule seen from the password side, so the last field edited decides
				// consistently.
				if (s.toString().trim().length() < 7) {
					findViewById(R.id.btnlogin).setEnabled(false);
				} else if (((EditText) findViewById(R.id.etphonenumber)).getText().toString().trim().length() > 0) {
					findViewById(R.id.btnlogin).setEnabled(true);
				} else {
					findViewById(R.id.btnlogin).setEnabled(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		((EditText) findViewById(R.id.etphonenumber)).setText(Common.getPhoneNumber(this));
		((EditText) findViewById(R.id.etpassword)).setText(Common.getPassword(this));

		if (Common.getPhoneNumber(this).length()>0)
		{
			findViewById(R.id.etpassword).requestFocus();
		}
		
		findViewById(R.id.btnlogin).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v)
			{
				loginUser();
			}
		});
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	/**
	 * Leaves this screen whenever a phone number is saved, without authenticating again or looking
	 * at the saved password.
	 */
	public void startLogin ()
	{
		String phoneNumber = Common.getPhoneNumber(this);
		if (phoneNumber.length() == 0) {
			//Do Nothing
		} else {
			Common.savePhoneNumber(this, phoneNumber);
			
			instance.startActivity(new Intent(instance, DeviceList.class));
			instance.finish();
		}		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
	    super.onCreate(savedInstanceState);
	    ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#a61b2d")));
	    setContentView(R.layout.activity_galrevex_login);
	    
	    GalreVexLogin.instance = this;

		Common.GetVersionName();

		checkPermissions();
	}

	private void checkPermissions() {
		try {
			// Ensure bluetooth is enabled.
			BluetoothAdapter ba= BluetoothAdapter.getDefaultAdapter();
			if (!ba.isEnabled())
			{
				checking = true;
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		try {
			// Ensure location permissions are allowed. BLE requires.
			if (!checking && Build.VERSION.SDK_INT >= 23)
			{
				if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
						!= PackageManager.PERMISSION_GRANTED) {
					checking = true;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(Html.fromHtml("<b>GalreVex Firmware Updater</b> Location Permissions"));
					builder.setMessage(Html.fromHtml("Android 6.0+ now requires location permissions to connect to GalreVex locks. You must click <b>ALLOW</b> on the next screen for this app to work."));
					builder.setPositiveButton(android.R.string.ok, null);
					// The permission request fires on dismissal, whether by OK or Back, after the
					// explanation.
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
						}

					});
					builder.show();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (!checking) {
			createLoginButtonClickListener();
			startLogin();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Runs for any result, so a declined Bluetooth request is asked again, since the adapter
		// still reports disabled.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				checking = false;
				checkPermissions();
			}
		},100);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				checking = false;
				checkPermissions();
			}
		},100);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

    @Override
    protected void onStart()
    {
        super.onStart();
    }

}
