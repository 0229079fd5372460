/*
 * Forwards every BLE scan result, single or batched, to handleScanResult; on scan failure it
 * reports a DEVICE_NO_RESPONSE error with the error code through scanOnError, then calls
 * finishScan.
 */
package uts.sdk.modules.brainjdEspProv

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import io.dcloud.uts.resolveUTSValueIterator

class BrainjdScanCallback : ScanCallback() {
  override fun onScanResult(callbackType: Int, result: ScanResult) {
    handleScanResult(result)
  }

  override fun onBatchScanResults(results: MutableList<ScanResult>) {
    for (result in resolveUTSValueIterator(results)) {
      handleScanResult(result)
    }
  }

  override fun onScanFailed(errorCode: Int) {
    scanOnError?.invoke(espError("DEVICE_NO_RESPONSE", "BLE scan failed: " + errorCode))
    finishScan()
  }
}
