// Stand-in for the Wi-Fi setup library's client: plain Android BLE, not the vendor's protocol.
// It connects to the speaker, finds the setup service (0xFFFF, write 0xFF01, notify 0xFF02),
// writes the Wi-Fi name and password as the UTF-8 text "ssid\npassword" in chunks, and reports
// every notification as custom data. All GATT events also reach the screen's own callback; the
// setup callbacks, which change the screen, arrive on the main thread.
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

import blufi.espressif.params.BlufiConfigureParams;

public class BlufiClient {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private final BluetoothDevice mDevice;
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());
    private BluetoothGattCallback mGattCallback;
    private BlufiCallback mBlufiCallback;
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mWriteChar;
    private int mMtu = 23;
    private int mPackageLengthLimit = -1;
    // Chunks of the configure data still to be written; null when no configure is under way.
    private LinkedList<byte[]> mPending;

    public BlufiClient(Context context, BluetoothDevice device) {
        mContext = context;
        mDevice = device;
    }

    public void setGattCallback(BluetoothGattCallback callback) {
        mGattCallback = callback;
    }

    public void setBlufiCallback(BlufiCallback callback) {
        mBlufiCallback = callback;
    }

    public void connect() {
        mGatt = mDevice.connectGatt(mContext, false, new InnerGattCallback());
    }

    /**
     * Every write carries at most this many bytes. Until it is set, the negotiated MTU less the
     * 3-byte ATT header is used.
     */
    public void setPostPackageLengthLimit(int lengthLimit) {
        mPackageLengthLimit = lengthLimit;
    }

    /**
     * The params' op mode is never read, so every call writes only the station name and password.
     * The library's BlufiClient instead sends the op mode and builds its protocol frames from it.
     */
    public void configure(BlufiConfigureParams params) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] ssid = params.getStaSSIDBytes();
        out.write(ssid, 0, ssid.length);
        out.write('\n');
        byte[] password = params.getStaPassword().getBytes(Charset.forName("UTF-8"));
        out.write(password, 0, password.length);
        byte[] data = out.toByteArray();

        int limit = mPackageLengthLimit > 0 ? mPackageLengthLimit : mMtu - 3;
        mPending = new LinkedList<>();
        for (int i = 0; i < data.length; i += limit) {
            mPending.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + limit)));
        }
        writeNext();
    }

    public void close() {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }
    }

    private void writeNext() {
        if (mGatt == null || mWriteChar == null) {
            finishConfigure(BluetoothGatt.GATT_FAILURE);
            return;
        }
        mWriteChar.setValue(mPending.poll());
        if (!mGatt.writeCharacteristic(mWriteChar)) {
            finishConfigure(BluetoothGatt.GATT_FAILURE);
        }
    }

    private void finishConfigure(final int status) {
        mPending = null;
        mUIHandler.post(new Runnable() {
            @Override
            public void run() {
                mBlufiCallback.onConfigureResult(BlufiClient.this, status);
            }
        });
    }

    private class InnerGattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mGattCallback.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            mGattCallback.onServicesDiscovered(gatt, status);
            BluetoothGattService service = null;
            BluetoothGattCharacteristic notifyChar = null;
            mWriteChar = null;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                service = gatt.getService(SERVICE_UUID);
            }
            if (service != null) {
                mWriteChar = service.getCharacteristic(WRITE_UUID);
                notifyChar = service.getCharacteristic(NOTIFY_UUID);
            }
            if (notifyChar != null) {
                gatt.setCharacteristicNotification(notifyChar, true);
            }
            final BluetoothGattService preparedService = service;
            final BluetoothGattCharacteristic writeChar = mWriteChar;
            final BluetoothGattCharacteristic preparedNotifyChar = notifyChar;
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    mBlufiCallback.onGattPrepared(BlufiClient.this, gatt, preparedService, writeChar, preparedNotifyChar);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mMtu = mtu;
            }
            mGattCallback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mGattCallback.onCharacteristicWrite(gatt, characteristic, status);
            if (mPending == null || !WRITE_UUID.equals(characteristic.getUuid())) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finishConfigure(status);
            } else if (mPending.isEmpty()) {
                finishConfigure(BlufiCallback.STATUS_SUCCESS);
            } else {
                writeNext();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mGattCallback.onCharacteristicChanged(gatt, characteristic);
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                final byte[] data = characteristic.getValue();
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mBlufiCallback.onReceiveCustomData(BlufiClient.this, BlufiCallback.STATUS_SUCCESS, data);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mGattCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mGattCallback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mGattCallback.onReadRemoteRssi(gatt, rssi, status);
        }
    }
}
