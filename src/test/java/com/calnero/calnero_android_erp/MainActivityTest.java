/*
 * Robolectric tests that drive MainActivity's Bluetooth bridge: listing bonded devices, gating an
 * action behind the connect and scan permissions, and sending bytes to a paired printer. setUp
 * grants only CONNECT and fetches the activity's adapter, whose shadow each test then configures.
 * The helpers device, answer and received build a named remote device, answer a pending permission
 * request, and capture what a send writes to the socket.
 */
package com.calnero.calnero_android_erp;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import channel.ResultCallback;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Permission names are spelled out as strings and requested in the order CONNECT then SCAN.
     */
    private static final String CONNECT = "android.permission.BLUETOOTH_CONNECT";
    private static final String SCAN = "android.permission.BLUETOOTH_SCAN";

    private MainActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, which the starts test relies
        // on.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With CONNECT granted, the first ensureBluetoothPermission call runs its action without
        // asking.
        shadowOf(activity.getApplication()).grantPermissions(CONNECT);
        adapter = activity.getBluetoothAdapter();
    }

    private BluetoothDevice device(String name, String address) {
        // The device comes from the adapter by address, and its display name is set on the shadow.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void starts() {
        assertTrue(activity.isResumed());
    }

    @Test
    public void listsPairedDevices() throws Exception {
        // The adapter starts disabled, so listing fails with the message asking to turn Bluetooth
        // on.
        Exception off = assertThrows(Exception.class, () -> activity.getPairedDevices());
        assertEquals("شغّل البلوتوث أولاً", off.getMessage());

        shadowOf(adapter).setEnabled(true);
        // One name is padded and one is blank, which tests trimming and the fallback name.
        shadowOf(adapter).setBondedDevices(Set.of(device(" Printer ", "00:11:22:33:44:55"), device(" ", "66:77:88:99:AA:BB")));
        List devices = activity.getPairedDevices();
        assertEquals(2, devices.size());
        // The bonded set has no fixed order, so rows are checked with contains rather than by
        // index.
        assertTrue(devices.contains(Map.of("name", "Printer", "address", "00:11:22:33:44:55")));
        assertTrue(devices.contains(Map.of("name", "Bluetooth", "address", "66:77:88:99:AA:BB")));
    }

    /** Answers the pending permission request the way Android does, through the activity result. */
    private void answer(int... results) {
        // The pending permission request is taken from the shadow as an activity started for a
        // result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Names and results are paired by position, so results[0] answers CONNECT and results[1]
        // answers SCAN.
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{CONNECT, SCAN})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    @Test
    public void asksBluetoothPermissionBeforeTheAction() {
        List<String> answers = new ArrayList<>();
        // Each reported error is recorded as its code and message joined by a space.
        ResultCallback callback = (code, message, details) -> answers.add(code + " " + message);
        int[] runs = {0};
        activity.ensureBluetoothPermission(callback, () -> runs[0]++);
        assertEquals(1, runs[0]);

        shadowOf(activity.getApplication()).denyPermissions(CONNECT);
        // With CONNECT denied, the call must request permissions instead of running the action.
        activity.ensureBluetoothPermission(callback, () -> runs[0]++);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(8822, request.requestCode);
        assertArrayEquals(new String[]{CONNECT, SCAN}, request.requestedPermissions);
        assertEquals(1, runs[0]);
        // Denying only SCAN is enough to report BT_DENIED and leave the run count at 1.
        answer(PERMISSION_GRANTED, PERMISSION_DENIED);
        assertEquals(List.of("BT_DENIED اسمح بإذن البلوتوث من إعدادات التطبيق"), answers);

        activity.ensureBluetoothPermission(callback, () -> runs[0]++);
        // When both permissions are granted, the action runs once the result arrives.
        answer(PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals(2, runs[0]);

        activity.ensureBluetoothPermission(callback, () -> {
            throw new IllegalStateException("no paper");
        });
        // An exception thrown by the action is reported as BT_ERROR carrying its message.
        answer(PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertEquals(List.of("BT_DENIED اسمح بإذن البلوتوث من إعدادات التطبيق", "BT_ERROR no paper"), answers);
    }

    /** Sends through the shared socket that the next connection gets, and returns what it received. */
    private byte[] received(BluetoothDevice printer, String target, byte[] bytes) throws Exception {
        // After the reset, the socket created next is the one that the following connection gets.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(MainActivity.BLUETOOTH_SPP_UUID);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // readNBytes blocks until all bytes arrive, so it runs on its own thread while sendBytes
        // writes.
        FutureTask<byte[]> reader = new FutureTask<>(() -> sink.readNBytes(bytes.length));
        new Thread(reader).start();
        activity.sendBytes(target, bytes);
        // The ten-second timeout fails the test if the send never delivers every byte.
        return reader.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void sendsBytesToAPairedPrinter() throws Exception {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = device("Printer", "00:11:22:33:44:55");
        // A null name makes this device's row label "Bluetooth".
        BluetoothDevice unnamed = device(null, "66:77:88:99:AA:BB");
        shadowOf(adapter).setBondedDevices(Set.of(printer, unnamed));
        // Each value i/10 repeats ten times, so a dropped or reordered chunk shows as a mismatch.
        byte[] bytes = new byte[2500];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i / 10);

        // The row that getPairedDevices lists for a device without a name
        assertArrayEquals(bytes, received(unnamed, "Bluetooth | 66:77:88:99:aa:bb", bytes));
        // "printer" still matches the device named "Printer", so the name match ignores case.
        assertArrayEquals(bytes, received(printer, "printer", bytes));
        // The shared socket is closed now: the send connects through the hidden createRfcommSocket.
        activity.sendBytes("Printer", new byte[100]);

        // A name that matches no bonded device fails with the not-paired message.
        Exception unpaired = assertThrows(Exception.class, () -> activity.sendBytes("Kitchen", new byte[1]));
        assertEquals("الطابعة غير مقترنة. اقترنها من إعدادات أندرويد ← بلوتوث ثم أعد المحاولة.", unpaired.getMessage());
    }
}
