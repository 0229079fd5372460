// Device stand-in: the ESP32 board's end of a BLE GATT connection (see EspBoard), a Robolectric
// shadow of BluetoothGatt registered in robolectric.properties. Each write is answered by the value
// that the next read of that characteristic returns. Callbacks come later on the main looper, as
// real BLE does: never inside the call, and never after close().
package uts.device

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import com.espressif.provisioning.security.Security1
import espressif.NetworkScan
import espressif.WifiConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGatt
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher

@Implements(BluetoothGatt::class)
class ShadowBoardGatt : ShadowBluetoothGatt() {
    private var board: EspBoard? = null
    private lateinit var gatt: BluetoothGatt
    private var service: BluetoothGattService? = null
    private var closed = false
    private val values = HashMap<UUID, ByteArray>()

    // The Security1 device side of this connection.
    private var clientKey: ByteArray? = null
    private var deviceKey: ByteArray? = null
    private var cipher: Cipher? = null
    private var secured = false

    fun attach(board: EspBoard, gatt: BluetoothGatt) {
        this.board = board
        this.gatt = gatt
        service = board.service()
        later { it.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED) }
    }

    private fun later(callback: (BluetoothGattCallback) -> Unit) {
        Handler(Looper.getMainLooper()).postDelayed({ if (!closed) gattCallback?.let(callback) }, 20)
    }

    @Implementation
    override fun requestMtu(mtu: Int): Boolean {
        later { it.onMtuChanged(gatt, minOf(mtu, 517), BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun discoverServices(): Boolean {
        later { it.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    /**
     * The service is listed as soon as attach has run, even before discoverServices, whereas
     * Android's BluetoothGatt lists services only after discovery has completed.
     */
    @Implementation
    override fun getServices(): List<BluetoothGattService> = listOfNotNull(service)

    @Implementation
    override fun getService(uuid: UUID): BluetoothGattService? = service?.takeIf { it.uuid == uuid }

    @Implementation
    override fun setCharacteristicNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean) = true

    @Implementation
    override fun readDescriptor(descriptor: BluetoothGattDescriptor): Boolean {
        later { it.onDescriptorRead(gatt, descriptor, BluetoothGatt.GATT_SUCCESS, descriptor.value) }
        return true
    }

    @Implementation
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor): Boolean {
        later { it.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val endpoint = String(characteristic.getDescriptor(EspBoard.USER_DESCRIPTION).value)
        values[characteristic.uuid] = answer(endpoint, characteristic.value.copyOf())
        later { it.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS) }
        return true
    }

    @Implementation
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        val value = values[characteristic.uuid] ?: ByteArray(0)
        later {
            characteristic.value = value
            it.onCharacteristicRead(gatt, characteristic, value, BluetoothGatt.GATT_SUCCESS)
        }
        return true
    }

    @Implementation
    override fun disconnect() {
        later { it.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED) }
    }

    @Implementation
    override fun close() {
        closed = true
        super.close()
    }

    private fun answer(endpoint: String, request: ByteArray): ByteArray {
        val board = board!!
        if (endpoint == "proto-ver") return board.versionInfo()
        if (endpoint == "prov-session") return handshake(board, request)
        val session = cipher
        if (!secured || session == null) return ByteArray(0)
        val plain = session.update(request)
        val reply = if (endpoint == "prov-scan") board.answerScan(NetworkScan.NetworkScanPayload.parseFrom(plain)).toByteArray()
        else board.answerConfig(WifiConfig.WiFiConfigPayload.parseFrom(plain)).toByteArray()
        return session.update(reply)
    }

    /** M1 (client key) -> device key + random; M2 (device key, encrypted) -> client key, encrypted. */
    private fun handshake(board: EspBoard, request: ByteArray): ByteArray {
        val session = cipher
        if (session == null) {
            val keys = KeyPairGenerator.getInstance("X25519").generateKeyPair()
            val random = ByteArray(16).also { SecureRandom().nextBytes(it) }
            clientKey = request
            deviceKey = Security1.rawPublicKey(keys.public)
            cipher = Security1.sessionCipher(keys.private, request, random, board.pop)
            return deviceKey!! + random
        }
        secured = session.update(request).contentEquals(deviceKey)
        return session.update(clientKey)
    }
}
