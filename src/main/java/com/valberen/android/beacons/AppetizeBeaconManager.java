/*
 * Turns the device into a Bluetooth LE beacon that advertises a fixed UUID, with the logged-in
 * user's numeric id split into the major and minor ids, using the AltBeacon library's transmitter.
 * One process-wide instance, built from the application context, registers the iBeacon and
 * AltBeacon layouts and creates the transmitter, but only when the OS and hardware report BLE
 * support. startBeacon, stopBeacon and toggleBeacon each check three things in order before
 * touching the transmitter: Bluetooth is on, BLE is supported, and a user is logged in.
 * mIsBeaconActive is the shared state; the asynchronous advertise callbacks and
 * stopAdvertiseBeacon write it, and toggleBeacon and isActingLikeABeacon read it.
 */
package com.valberen.android.beacons;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.valberen.android.data.User;

import java.util.Arrays;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

public class AppetizeBeaconManager {

	/**
	 * The single instance; it is created lazily in getInstance and never cleared.
	 */
	private static AppetizeBeaconManager mManager;
	private Context mContext;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Synchronized so that two first calls racing on different threads still create one instance.
	 * Only the application context is kept, so no Activity is held for the life of the process.
	 */
	public static synchronized AppetizeBeaconManager getInstance(Context context) {
		if (mManager == null) {
			mManager = new AppetizeBeaconManager(context.getApplicationContext());
		}

		return mManager;

	}

	private AppetizeBeaconManager() {
	}

	private AppetizeBeaconManager(Context context) {
		mContext = context.getApplicationContext();
		initBeacon();
	}

	/**
	 * The UUID sent as id1 in every beacon built in this class.
	 */
	public String BEACON_UUID = "05250916-5C3C-46B8-BC6E-7AB10BAB74B3";

	private BeaconParser mIBeaconParser;
	private BeaconParser mAltBeaconParser;
	private BeaconTransmitter mBeaconTransmitter;
	/**
	 * Set true only by a successful start or an ALREADY_STARTED failure. It is set false by
	 * stopAdvertiseBeacon and by other start failures.
	 */
	private boolean mIsBeaconActive = false;

	/**
	 * Passes a null handler to the support check, so an unsupported device gets no callback here;
	 * the parsers and transmitter then stay null.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initBeacon() {
		// only start the beacon if is supported
		if (isBeaconSupported(null)) {

			// In these layouts the matching bytes are at 2-3, the 16-byte id1 is at 4-19, the
			// 2-byte id2 and id3 are at 20-21 and 22-23, and power is at 24. The AltBeacon layout
			// adds one data byte at 25.
			mIBeaconParser = new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
			mAltBeaconParser = new BeaconParser().setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25");

			// Registers both layouts on the library's application-wide BeaconManager, so scanning
			// done through it recognises both formats.
			BeaconManager.getInstanceForApplication(mContext).getBeaconParsers().add(mIBeaconParser);
			BeaconManager.getInstanceForApplication(mContext).getBeaconParsers().add(mAltBeaconParser);

			// The transmitter encodes with the iBeacon layout, so the ids set in
			// startAdvertiseBeacon land at the byte offsets above.
			mBeaconTransmitter = new BeaconTransmitter(mContext, mIBeaconParser);
			mBeaconTransmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER);
			// This second call replaces the low-power mode set just before, so balanced mode is
			// the one in effect.
			mBeaconTransmitter.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
		}
	}

	/**
	 * Probes whether an advertisement is already running by trying to start one with major and
	 * minor ids of 0. If the start succeeds, it is stopped at once and the flag is cleared. An
	 * ALREADY_STARTED failure sets the flag true, and every other failure sets it false. The flag
	 * changes later, in the callback, and not when this method returns.
	 */
	public void checkIfDeviceIsAdvertising() {
		Beacon beacon = new Beacon.Builder().setId1(BEACON_UUID).setId2("0").setId3("0").setManufacturer(0x4C).setTxPower(-59).setDataFields(Arrays.asList(new Long[] { 0l })).build();
		mBeaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
			@Override
			public void onStartSuccess(AdvertiseSettings settingsInEffect) {
				stopAdvertiseBeacon(null);
			}

			@Override
			public void onStartFailure(int errorCode) {
				if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
					mIsBeaconActive = false;
				} else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
					mIsBeaconActive = false;
				} else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
					mIsBeaconActive = true;
				} else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
					mIsBeaconActive = false;
				} else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
					mIsBeaconActive = false;
				} else {
					mIsBeaconActive = false;
				}
			}
		});
	}
	
	public void toggleBluetooth() {
	}
	
	/**
	 * Needs both API level 21 and the FEATURE_BLUETOOTH_LE system feature. When either is missing,
	 * the handler is told through onFailure and not through onUnsupportedDevice.
	 */
	public boolean isBeaconSupported(BeaconHandler beaconHandler) {

		// check whether OS and device hardware can advertise as BLE
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return true;
		} else {
			if (beaconHandler != null) {
				beaconHandler.onFailure("Bluetooth LE not supported by this device's operating system");
			}
			return false;
		}
	}

	/**
	 * On API 18 and above the adapter comes from the BluetoothManager system service, and below
	 * that from getDefaultAdapter. A device with no adapter counts as disabled and triggers
	 * onDisabledBluetooth.
	 */
	public boolean isBluetoothEnabled(BeaconHandler beaconHandler) {
		boolean isBluetoothEnabled = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			final BluetoothAdapter adapter = bluetoothManager.getAdapter();
			isBluetoothEnabled = (adapter != null && adapter.isEnabled());
		} else {

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			isBluetoothEnabled = (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
		}

		if (!isBluetoothEnabled) {
			if (beaconHandler != null) {
				beaconHandler.onDisabledBluetooth();
			}
			return false;
		}

		return true;

	}

	/**
	 * Clears the flag as soon as stopping is requested, without waiting for any confirmation.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void stopAdvertiseBeacon(BeaconHandler beaconHandler) {
		mBeaconTransmitter.stopAdvertising();
		mIsBeaconActive = false;
		if (beaconHandler != null) {
			beaconHandler.onStopAdvertising();
		}
	}

	/**
	 * Integer.parseInt throws NumberFormatException if the stored user id is not a decimal int.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void startAdvertiseBeacon(BeaconHandler beaconHandler) {
		User user = new User(mContext);
		int user_id = Integer.parseInt(user.getId());

		// the user id is split into major and minor ids, each written as zero-padded hex
		String minorHex = Integer.toHexString(user_id % 10000);
		String majorHex = Integer.toHexString(user_id / 10000);

		// Left-pads each id to four hex digits behind "0x". Values already four or more digits
		// long get only the prefix, so a major of 65536 or more (a user id from 655360000 up)
		// yields more than four digits.
		String append = "";
		if (minorHex.length() < 4) {
			for (int x = 0; x < (4 - minorHex.length()); x++) {
				append += "0";
			}

			minorHex = "0x" + append + minorHex;
		} else {
			minorHex = "0x" + minorHex;
		}

		append = "";
		if (majorHex.length() < 4) {
			for (int x = 0; x < (4 - majorHex.length()); x++) {
				append += "0";
			}

			majorHex = "0x" + append + majorHex;
		} else {
			majorHex = "0x" + majorHex;
		}

		Beacon beacon = new Beacon.Builder().setId1(BEACON_UUID).setId2(majorHex).setId3(minorHex).setManufacturer(0x4C).setTxPower(-59).setDataFields(Arrays.asList(new Long[] { 0l })).build();
		// These callbacks run after this method returns, so the flag and the handler are updated
		// asynchronously.
		mBeaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
			@Override
			public void onStartSuccess(AdvertiseSettings settingsInEffect) {
				mIsBeaconActive = true;
				if (beaconHandler != null) {
					beaconHandler.onStartAdvertising();
				}
			}

			@Override
			public void onStartFailure(int errorCode) {
				String result_description = "";
				if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE) {
					result_description = "Advertisement data is longer than 31 bytes.";
					mIsBeaconActive = false;
				} else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS) {
					result_description = "There are too many BLE devices with advertise capability.";
					mIsBeaconActive = false;
				} else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
					// This case keeps the flag true but still reports the description through
					// onFailure.
					result_description = "The BLE advertisement was already started.";
					mIsBeaconActive = true;
				} else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR) {
					result_description = "There was internal error during operation.";
					mIsBeaconActive = false;
				} else if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED) {
					mIsBeaconActive = false;
					result_description = "BLE feature is not supported on this platform.";
				} else {
					mIsBeaconActive = false;
					result_description = "Uncaught error. Please try again.";
				}
				if (beaconHandler != null) {
					beaconHandler.onFailure(result_description);
				}
			}
		});
	}

	/**
	 * Fills the two Bluetooth fields only above API level 18; otherwise they stay null.
	 */
	private void initBluetooth() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = mBluetoothManager.getAdapter();
		}
	}

	private void detectBluetooth() {
	}

	private void stopBluetoothDetection() {

	}

	private void centralManagerDidUpdateState() {
	}

	private void endBeaconTransmit() {

	}

	private void peripheralManagerDidUpdateState() {
	}

	/**
	 * onDisabledBluetooth and the support failure are called synchronously inside the start, stop
	 * and toggle methods. onStartAdvertising and start failures come later, from the advertise
	 * callback.
	 */
	public interface BeaconHandler {
		public void onFailure(String errorMessage);

		public void onDisabledBluetooth();

		public void onUnsupportedDevice();

		public void onStartAdvertising();

		public void onStopAdvertising();
	}

	/**
	 * A logged-out user gets no callback at all; the other two failed checks do notify the
	 * handler.
	 */
	public void stopBeacon(BeaconHandler beaconHandler) {
		if (isBluetoothEnabled(beaconHandler)) {
			if (isBeaconSupported(beaconHandler)) {
				if (User.isUserLogged(mContext))
					stopAdvertiseBeacon(beaconHandler);
			}
		}
	}

	public void startBeacon(BeaconHandler beaconHandler) {
		if (isBluetoothEnabled(beaconHandler)) {
			if (isBeaconSupported(beaconHandler)) {
				if (User.isUserLogged(mContext))
					startAdvertiseBeacon(beaconHandler);
			}
		}
	}

	/**
	 * Chooses start or stop from the flag, and startBeacon or stopBeacon then repeats the same
	 * three checks. The flag turns true only when the success callback arrives, so a toggle made
	 * before then takes the start branch again.
	 */
	public void toggleBeacon(BeaconHandler beaconHandler) {
		if (isBluetoothEnabled(beaconHandler)) {
			if (isBeaconSupported(beaconHandler)) {
				if (User.isUserLogged(mContext)) {
					if (!mIsBeaconActive) {
						startBeacon(beaconHandler);
					} else {
						stopBeacon(beaconHandler);
					}
				}
			}
		}
	}

	private void setBeaconPaymentActive(boolean isActive) {
		mIsBeaconActive = isActive;
	}

	/**
	 * Returns the last recorded flag and does not query the radio.
	 */
	public boolean isActingLikeABeacon() {
		return mIsBeaconActive;
	}

}
