// Stand-in for the Wi-Fi setup library's callback: what BlufiClient reports to the screen. Every
// method does nothing until overridden.
package blufi.espressif;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

public abstract class BlufiCallback {
    public static final int STATUS_SUCCESS = 0;

    /**
     * After service discovery; service and characteristics are null where the device lacks them.
     */
    public void onGattPrepared(BlufiClient client, BluetoothGatt gatt, BluetoothGattService service,
                               BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic notifyChar) {
    }

    public void onConfigureResult(BlufiClient client, int status) {
    }

    public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {
    }

    public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {
    }

    public void onError(BlufiClient client, int errCode) {
    }
}
