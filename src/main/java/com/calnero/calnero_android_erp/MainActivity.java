/*
 * Lists bonded Bluetooth devices and sends raw bytes to one of them over an RFCOMM socket, behind
 * the runtime Bluetooth permissions. getPairedDevices and sendBytes both start from
 * getBluetoothAdapter and throw when the adapter is missing or off. ensureBluetoothPermission
 * either runs an action at once or parks it with its callback in the two pending fields until
 * onRequestPermissionsResult runs or rejects it. sendBytes resolves a device by address or by
 * paired name, connects, writes and closes the socket.
 */
package com.calnero.calnero_android_erp;

import activity.BaseActivity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Build;

import channel.ResultCallback;

import collections.EmptyLists;

import compat.PermissionCompat;

import function.Action;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import text.StringUtils;

import util.TextSplitter;

public final class MainActivity extends BaseActivity {
    /**
     * Standard Serial Port Profile UUID, used for the first connection attempt.
     */
    public static final UUID BLUETOOTH_SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set together with pendingCallback by ensureBluetoothPermission and cleared when the result
     * arrives; a second request before that result replaces both.
     */
    public Action pendingAction = null;

    public ResultCallback pendingCallback = null;

    public final BluetoothAdapter getBluetoothAdapter() {
        Object o = getSystemService("bluetooth");
        // Yields null when the service is missing or is not a BluetoothManager, which callers
        // treat as no Bluetooth support.
        BluetoothManager manager = o instanceof BluetoothManager ? (BluetoothManager)o : null;
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * Builds one map per bonded device with keys name and address; a missing or blank name becomes
     * Bluetooth, a missing address becomes an empty string, and a null bonded set gives an empty
     * list.
     */
    public final ArrayList getPairedDevices() throws Exception {
        BluetoothAdapter adapter = this.getBluetoothAdapter();
        if (adapter == null) throw new Exception("الجهاز لا يدعم البلوتوث");
        if (!adapter.isEnabled()) throw new Exception("شغّل البلوتوث أولاً");
        ArrayList result = new ArrayList();
        Set bonded = adapter.getBondedDevices();
        Iterable devices;
        if (bonded != null) {
            devices = bonded;
        } else {
            devices = EmptyLists.EMPTY;
        }
        Iterator iterator = devices.iterator();
        while(iterator.hasNext()) {
            BluetoothDevice device = (BluetoothDevice)iterator.next();
            HashMap data = new HashMap();
            String rawName = device.getName();
            String trimmedName = rawName != null ? StringUtils.trim(rawName).toString() : null;
            if (trimmedName == null) {
                trimmedName = "";
            }

            data.put("name", trimmedName.length() == 0 ? "Bluetooth" : trimmedName);
            String address = device.getAddress();
            data.put("address", address != null ? address : "");
            result.add(data);
        }
        return result;
    }

    /**
     * Below API 31, or with BLUETOOTH_CONNECT already granted, action runs at once on the calling
     * thread, and its exceptions reach the caller rather than callback.
     */
    public final void ensureBluetoothPermission(ResultCallback callback, Action action) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.S || PermissionCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED) {
            action.invoke();
            return;
        }
        if (sdk >= Build.VERSION_CODES.S) {
            // Keep the request until the permission result arrives
            this.pendingCallback = callback;
            this.pendingAction = action;
            // Request code 8822 is how onRequestPermissionsResult recognises the result of this
            // request.
            PermissionCompat.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"}, 8822);
            return;
        }
        action.invoke();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 8822) return;
        ResultCallback callback = this.pendingCallback;
        Action action = this.pendingAction;
        // Both fields are cleared before anything runs, so the action or callback may start a new
        // request without it being wiped afterwards.
        this.pendingCallback = null;
        this.pendingAction = null;
        if (callback == null) return;
        // An empty result array, which Android delivers when the request is interrupted, counts as
        // denied.
        if (grantResults.length == 0) {
            callback.error("BT_DENIED", "اسمح بإذن البلوتوث من إعدادات التطبيق", null);
            return;
        }
        boolean denied = false;

        // A single refusal, for example SCAN denied with CONNECT granted, rejects the whole
        // request.
        for(int grant: grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                break;
            }
        }
        if (denied) {
            callback.error("BT_DENIED", "اسمح بإذن البلوتوث من إعدادات التطبيق", null);
            return;
        }
        if (action != null) {
            try {
                action.invoke();
            } catch (Exception e) {
                // Failures of the deferred action become BT_ERROR, with an exception message that
                // may be null.
                callback.error("BT_ERROR", e.getMessage(), null);
            }
        }
    }

    /**
     * name is a device name, a MAC address, or name|address.
     */
    public final void sendBytes(String name, byte[] bytes) throws Exception {
        BluetoothAdapter adapter = this.getBluetoothAdapter();
        if (adapter == null) throw new Exception("الجهاز لا يدعم البلوتوث");
        if (!adapter.isEnabled()) throw new Exception("شغّل البلوتوث أولاً");
        String input = StringUtils.trim(name).toString();
        String deviceName;
        // "name|address": the first part is the device name, the last one its address
        if (input.indexOf('|') >= 0) {
            List parts;
            // Splits on every '|': "Printer|Office" gives [Printer, Office], and with "a|b|c" the
            // middle part is ignored below.
            int separator = StringUtils.indexOf(input, "|", 0, false);
            if (separator != -1) {
                parts = new ArrayList(10);
                int start = 0;
                do {
                    parts.add(input.subSequence(start, separator).toString());
                    start = separator + 1;
                    separator = input.indexOf("|", start);
                } while (separator != -1);
                parts.add(input.subSequence(start, input.length()).toString());
            } else {
                parts = TextSplitter.listOf(input);
            }

            String first = (String)(parts.isEmpty() ? null : parts.get(0));
            deviceName = first != null ? StringUtils.trim(first).toString() : null;
            if (deviceName == null) deviceName = "";
            String last = (String)(parts.isEmpty() ? null : parts.get(parts.size() - 1));
            // Only the last part is tested as an address: " Printer | 00:11:22:33:44:55 " gives
            // deviceName Printer and input 00:11:22:33:44:55.
            input = (last != null) ? StringUtils.trim(last).toString() : null;
            input = (input != null) ? input : "";
        } else {
            deviceName = "";
        }

        // Accepts six colon-separated hex pairs in either case; anything else is looked up by name
        // among the bonded devices.
        Pattern re = Pattern.compile("(?i)^([0-9A-F]{2}:){5}[0-9A-F]{2}$");
        BluetoothDevice device = null;
        if (!re.matcher(input).matches()) {
            Set paired = adapter.getBondedDevices();
            Iterable candidates;
            if (paired != null) {
                candidates = paired;
            } else {
                candidates = EmptyLists.EMPTY;
            }

            Iterator iterator = candidates.iterator();

            while(iterator.hasNext()) {
                BluetoothDevice d = (BluetoothDevice)iterator.next();
                String rawName = d.getName();
                String candidateName = rawName != null ? StringUtils.trim(rawName).toString() : null;
                if (candidateName == null) {
                    candidateName = "";
                }

                // Picks the first bonded device whose trimmed name equals the untrimmed name
                // argument ignoring case, equals the part before '|', or in which
                // StringUtils.indexOf finds the name argument; the order of the bonded set decides
                // ties.
                if (candidateName.equalsIgnoreCase(name) || (deviceName.length() > 0 && candidateName.equalsIgnoreCase(deviceName)) || StringUtils.indexOf(candidateName, name, 0, true) >= 0) {
                    device = d;
                    break;
                }
            }

            if (device == null) throw new Exception("الطابعة غير مقترنة. اقترنها من إعدادات أندرويد ← بلوتوث ثم أعد المحاولة.");
        } else {
            // getRemoteDevice accepts only the upper-case hex form of an address.
            String address = input.toUpperCase(Locale.ROOT);
            device = adapter.getRemoteDevice(address);
        }

        BluetoothSocket socket = null;
        try {
            boolean connected;
            try {
                socket = device.createRfcommSocketToServiceRecord(MainActivity.BLUETOOTH_SPP_UUID);
                BluetoothAdapter current = this.getBluetoothAdapter();
                if (current != null) {
                    // An ongoing discovery scan slows connection attempts, so it is cancelled
                    // before connecting.
                    current.cancelDiscovery();
                }

                socket.connect();
                connected = true;
            } catch (IOException unused) {
                connected = false;
            }

            if (!connected) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }

                // Fall back to the hidden createRfcommSocket method on channel 1
                Method method = device.getClass().getMethod("createRfcommSocket", int.class);
                // Failures of this reflective call, or of the connect below, propagate to the
                // outer catch, which closes the socket and rethrows.
                socket = (BluetoothSocket)method.invoke(device, 1);
                BluetoothAdapter current = this.getBluetoothAdapter();
                if (current != null) {
                    current.cancelDiscovery();
                }

                socket.connect();
            }

            OutputStream out = socket.getOutputStream();

            int chunk;
            for(int index = 0; index < bytes.length; index += chunk) {
                // Writes at most 1024 bytes at a time and flushes after each write: 2500 bytes go
                // out as 1024, 1024 and 452, and an empty array sends nothing.
                chunk = Math.min(1024, bytes.length - index);
                out.write(bytes, index, chunk);
                out.flush();
            }

            Thread.sleep(250L);
        } catch (Throwable throwable) {
            // Any failure, including an interrupted sleep, closes the socket and rethrows the
            // original throwable.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ignored) {
                }
            }

            throw throwable;
        }

        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }
}
