package com.galrevex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.Method;

class VPBtcManager
{
	private BluetoothAdapter							m_BTAdaptor;
	private BluetoothDevice 							mBtLockDevice;
	private Context 									m_Context;
	private InternalGalreVex								m_currentGalreVex;
	private IInternalBTCCallback 				mBluetoothCallBack;
	private static VPBtcManager 						instance 					= null;

	
	/**
	 * One shared instance, created on the first call.
	 */
	protected static VPBtcManager getInstance()
	{
		if(instance == null){
			instance = new VPBtcManager();
		}
		return instance;		
	}
	
	protected VPBtcManager()
	{
		mBluetoothCallBack 	= null;
		m_BTAdaptor 		= null;
		mBtLockDevice 		= null;
		m_currentGalreVex		= null;
		m_BTAdaptor 		= BluetoothAdapter.getDefaultAdapter();
	}

    /**
     * keyID is a decimal serial. 0x400000 is added and the hex digits are grouped in pairs after a
     * fixed prefix. Example: 1 gives 0x400001 and 00:1c:3e:40:00:01. Serials up to 4194303 keep
     * six hex digits. A non-numeric serial throws NumberFormatException.
     */
    private String getBDAddress(String keyID)
    {
        String part1 = Integer.toHexString( Integer.parseInt(keyID) + Integer.parseInt("400000",16));
        System.out.println(part1);
        String part2 = "";

        for(int i = 0;i<part1.length();i++)

        {
            if(i%2==0&&i!=0)

                part2 = part2+":"+part1.charAt(i);
            else
                part2 = part2+part1.charAt(i);

        }
        String bdAddress = "00:1c:3e:"+part2;
        return bdAddress;
    }

	/**
	 * Calls the hidden removeBond by reflection up to 21 times, stopping at the first success.
	 * Every failure, including a missing method, is ignored.
	 */
	public void removeBond()
	{
			try
			{
			    String strBdAddress = getBDAddress(m_currentGalreVex.serial_number).toUpperCase();
				BluetoothDevice mBtDevice 	= m_BTAdaptor.getRemoteDevice(strBdAddress);

                // Get the method to remove bonds
				Method removeBond               = BluetoothDevice.class.getMethod("removeBond");

                // Remove Bond
				boolean isBondRemoved = false;
				int nMaxCount = 0;
				while(!isBondRemoved){
					isBondRemoved = (Boolean)removeBond.invoke(mBtDevice);
					if(!isBondRemoved){
						Log.d("GALREVEX_LOG_DMR","Bond NOT removed: "+strBdAddress);
						if(nMaxCount == 20) return;
					}
					nMaxCount++;
				}
				Log.d("GALREVEX_LOG_DMR","Bond removed: "+strBdAddress);
			}
			catch (Exception e)
			{
				// NOP
			}
	}
	
	public VPError startUnlock(Context context, InternalGalreVex pGalreVex, IInternalBTCCallback callback)
	{
		// A device without Bluetooth has no adapter, and counts as Bluetooth off
		if (m_BTAdaptor == null || !m_BTAdaptor.isEnabled())
		{
			return new VPError(808, "Bluetooth is not enabled; enable bluetooth prior to attempting this operation.", 900);
		}
		if (m_BTAdaptor.isDiscovering())
		{
			return new VPError(809, "Bluetooth is already busy on this device.", 900);
		}
		// A non-null device marks an unlock in progress. The receiver clears it on bond success or
		// when bonding fails.
		if (mBtLockDevice != null)
		{
			return new VPError(810, "Another unlock is in progress", 900);
		}
		
		try 
		{
	        // Save off important parameters
			m_Context = context;
			// The pairing receiver reads these fields later, so they are set before bonding
			// starts.
			m_currentGalreVex = pGalreVex;
		    mBluetoothCallBack = callback;

            String strBdAddress = getBDAddress(m_currentGalreVex.serial_number).toUpperCase();
		    mBtLockDevice = m_BTAdaptor.getRemoteDevice(strBdAddress);
		    
            // Get the method to create bonds
		    Method createBond 				= BluetoothDevice.class.getMethod("createBond");

            // Remove existing bond
            removeBond();

            // Try to create the bond
            int nMaxTry = 0;
            // The existing bond is removed first so that bonding starts fresh and a pairing
            // request for the PIN is raised. The loop repeats createBond until the reflective call
            // returns non-null.
            Object bonding;
            while((bonding = createBond.invoke(mBtLockDevice)) == null){
	            nMaxTry++;
            }
            // A refused bond request brings no bond event, unless the old bond is still being
            // removed: the receiver bonds again once that removal ends.
            if (Boolean.FALSE.equals(bonding) && mBtLockDevice.getBondState() != BluetoothDevice.BOND_BONDED)
            {
                throw new IllegalStateException(" The reader could not start bonding.");
            }

            // Register for pairing requests with the app
		    IntentFilter filter = new IntentFilter();
		    filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		    // Success here only means bonding has started. The unlock result arrives later through
		    // onUnlockStatus.
		    m_Context.registerReceiver(mPairingReceiver, filter);  
		}
 
		catch (Exception e)
		{
			// Any exception, including an invalid address from getRemoteDevice, returns 898 with
			// the exception message appended, and no unlock is left in progress.
			mBtLockDevice = null;
			return new VPError(898, "There was an unknown bluetooth unlock error." + e.getMessage(), 900);
		}
		return GalreVexSDK.RET_BT_SUCCESS;
	}

 
	// Receives pairing requests and bond state changes.
    private final BroadcastReceiver mPairingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Exceptions are swallowed. Events of other devices, or that arrive after the state is
			// cleared, produce no callback.
			try
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (mBtLockDevice == null || !mBtLockDevice.getAddress().equals(device.getAddress()))
				{
					return;
				}
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) 
				{
                    Log.d("GALREVEX_SDK", "Pairing request from device");
					mBtLockDevice = device;
					
					// currPIN is sent as the pairing PIN, encoded with the platform default
					// charset.
					byte[] b_PIN = m_currentGalreVex.currPIN.getBytes();
			    	
					// Supply the PIN and confirm the pairing
					if (mBtLockDevice.setPin(b_PIN)) 
					{
						mBtLockDevice.setPairingConfirmation(true);
						Log.d("GALREVEX_SDK", "setPin success");
					} 
				
					// We cannot set the PIN so warn the user of the unlock failure
					else
					{
                        String strUnlockError = "We could not unlock this reader. You have a bad credential or configuration issue.";
                        mBluetoothCallBack.onUnlockStatus(new VPError(898, strUnlockError, 900));
					}
				}
                else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
                {
                    Log.d("GALREVEX_SDK", "Bond state change from device");
                    mBtLockDevice = device;


                    int nNewState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                    int nPrevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                    // Only the BONDING to BONDED transition counts as an unlock. The state is then
                    // cleared and this receiver unregistered, so a new unlock can start.
                    if(     nNewState == BluetoothDevice.BOND_BONDED
                            &&
                            nPrevState == BluetoothDevice.BOND_BONDING ){

                        Log.d("GALREVEX_SDK", "Bonding success");

                        // Success
                        String strUnlockSuccess = "Reader successfully unlocked.";
                        mBluetoothCallBack.onUnlockStatus(new VPError(800, strUnlockSuccess, 901));
                        mBtLockDevice = null;
                        m_currentGalreVex = null;
                        m_Context.unregisterReceiver(this);
                    }
                    else if(
                            nNewState == BluetoothDevice.BOND_NONE
                            &&
                            nPrevState == BluetoothDevice.BOND_BONDED
                    ){
                        // A bond lost after bonding triggers a new createBond for the same reader;
                        // no callback is sent.
                        Log.d("GALREVEX_SDK", "Bonding failed");

                        // Attempt to bond again
                        String strBdAddress = getBDAddress(m_currentGalreVex.serial_number).toUpperCase();

                        Method createBond 				= BluetoothDevice.class.getMethod("createBond");
                        mBtLockDevice = m_BTAdaptor.getRemoteDevice(strBdAddress);
						Object bonding = createBond.invoke(mBtLockDevice);
                        if(bonding!=null)
                        {
                            Log.d("GALREVEX_SDK", "Re establishing bonding");
                        }
                    }
                    else if (
                            nNewState == BluetoothDevice.BOND_BONDING
                            &&
                            nPrevState == BluetoothDevice.BOND_NONE
                    ){
                        Log.d("GALREVEX_SDK", "Bonding start");
                    }
                    else if (
                            nNewState == BluetoothDevice.BOND_NONE
                            &&
                            nPrevState == BluetoothDevice.BOND_BONDING
                    ){
                        // Bonding ended without a bond, so 801 is reported and the state is
                        // cleared and this receiver unregistered, so another unlock can start.
                        Log.d("GALREVEX_SDK", "Bonding failed");
                        // Fail
                        String strUnlockFail = "We lost connection to the reader. Please try again.";
                        mBluetoothCallBack.onUnlockStatus(new VPError(801, strUnlockFail, 900));
                        mBtLockDevice = null;
                        m_currentGalreVex = null;
                        m_Context.unregisterReceiver(this);
                    }
                }
			}
			catch (Exception e)
			{
				// NOP
			}			
		}
	};	
}
