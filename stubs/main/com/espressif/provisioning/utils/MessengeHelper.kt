// Replacement for the ESP provisioning library's MessengeHelper, written from the modules' calls:
// builds the prov-scan and prov-config requests (stubs/proto).
package com.espressif.provisioning.utils

import com.google.protobuf.ByteString
import espressif.NetworkScan
import espressif.WifiConfig

/**
 * Each builder sets the payload's message type, adds the command body where that command has one,
 * and serializes the payload to protobuf bytes; the status requests and the apply request carry
 * only the type.
 */
object MessengeHelper {
    @JvmStatic
    fun prepareWiFiScanMsg(): ByteArray = scan(NetworkScan.ScanMsgType.TypeCmdScanStart)
        .setCmdScanStart(NetworkScan.CmdScanStart.getDefaultInstance()).build().toByteArray()

    @JvmStatic
    fun prepareGetWiFiScanStatusMsg(): ByteArray = scan(NetworkScan.ScanMsgType.TypeCmdScanStatus).build().toByteArray()

    @JvmStatic
    fun prepareGetWiFiScanListMsg(startIndex: Int, count: Int): ByteArray = scan(NetworkScan.ScanMsgType.TypeCmdScanResult)
        .setCmdScanWifiResult(NetworkScan.CmdScanResult.newBuilder().setStartIndex(startIndex).setCount(count))
        .build().toByteArray()

    @JvmStatic
    fun prepareWiFiConfigMsg(ssid: String, passphrase: String): ByteArray = config(WifiConfig.ConfigMsgType.TypeCmdSetConfig)
        .setCmdSetConfig(WifiConfig.CmdSetConfig.newBuilder().setSsid(ByteString.copyFromUtf8(ssid)).setPassphrase(ByteString.copyFromUtf8(passphrase)))
        .build().toByteArray()

    @JvmStatic
    fun prepareApplyWiFiConfigMsg(): ByteArray = config(WifiConfig.ConfigMsgType.TypeCmdApplyConfig).build().toByteArray()

    internal fun prepareGetWiFiConfigStatusMsg(): ByteArray = config(WifiConfig.ConfigMsgType.TypeCmdGetStatus).build().toByteArray()

    private fun scan(type: NetworkScan.ScanMsgType) = NetworkScan.NetworkScanPayload.newBuilder().setMsg(type)

    private fun config(type: WifiConfig.ConfigMsgType) = WifiConfig.WiFiConfigPayload.newBuilder().setMsg(type)
}
