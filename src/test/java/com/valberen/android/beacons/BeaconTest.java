/*
 * Drives AppetizeBeaconManager through Robolectric's shadow Bluetooth adapter and LE advertiser.
 * Each handler callback appends a word to events, so the order of callbacks can be asserted.
 * Before each test, the manager singleton is cleared and LE support and the adapter are turned on,
 * so every test starts with a new manager on an enabled device.
 */
package com.valberen.android.beacons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.valberen.android.HostTestCase;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** AppetizeBeaconManager over Robolectric's Bluetooth, as a hosting app calls it. */
public class BeaconTest extends HostTestCase {

	private BluetoothAdapter adapter;
	private final StringBuilder events = new StringBuilder();
	private final AppetizeBeaconManager.BeaconHandler handler = new AppetizeBeaconManager.BeaconHandler() {
		public void onFailure(String errorMessage) { events.append("failure "); }
		public void onDisabledBluetooth() { events.append("disabled "); }
		public void onUnsupportedDevice() { events.append("unsupported "); }
		public void onStartAdvertising() { events.append("start "); }
		public void onStopAdvertising() { events.append("stop "); }
	};

	@Before
	public void bluetoothDevice() throws Exception {
		// Without this reset, getInstance would return the manager left by an earlier test, with
		// its advertising state.
		setStatic(AppetizeBeaconManager.class, "mManager", null);
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
	}

	/**
	 * Counts the start requests the shadow advertiser has received.
	 */
	private int advertisements() {
		return shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount();
	}

	@Test
	public void startToggleAndStopAdvertiseTheUsersId() throws Exception {
		// The signed-up user's id is what gets advertised.
		int id = Integer.parseInt(signUp("beacon@example.com", "secret1").getId());
		AppetizeBeaconManager beacons = AppetizeBeaconManager.getInstance(app());

		beacons.startBeacon(handler);
		waitFor(beacons::isActingLikeABeacon);
		// 0x4C is the key of the manufacturer-specific data that holds the beacon bytes.
		byte[] data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(0x4C);
		// iBeacon layout: 02 15, the 16-byte uuid, then major (id / 10000) and minor (id % 10000)
		assertArrayEquals(new byte[] {(byte) (id / 10000 >> 8), (byte) (id / 10000), (byte) (id % 10000 >> 8), (byte) (id % 10000)},
				Arrays.copyOfRange(data, 18, 22));

		beacons.toggleBeacon(handler);
		// Stopping through a toggle takes effect at once, while starting has to be waited for.
		assertFalse(beacons.isActingLikeABeacon());
		beacons.toggleBeacon(handler);
		waitFor(beacons::isActingLikeABeacon);
		beacons.stopBeacon(handler);
		assertFalse(beacons.isActingLikeABeacon());
		assertEquals("start stop start stop ", events.toString());
	}

	@Test
	public void aUserWhoIsNotSignedInOrBluetoothOffIsNotAdvertised() throws Exception {
		AppetizeBeaconManager beacons = AppetizeBeaconManager.getInstance(app());
		beacons.startBeacon(handler);
		beacons.toggleBeacon(handler);
		// Without a signed-in user, start and toggle make no advertisement and call no callback,
		// not even onFailure.
		assertEquals(0, advertisements());
		assertEquals("", events.toString());

		signUp("beacon2@example.com", "secret1");
		shadowOf(adapter).setEnabled(false);
		beacons.startBeacon(handler);
		// With the adapter off, start reports only onDisabledBluetooth.
		assertEquals("disabled ", events.toString());
		assertFalse(beacons.isActingLikeABeacon());
	}
}
