// Replacement for the OAID library (com.github.gzuliyujiang.oaid), written from the module's calls:
// it reads the OAID from the phone vendor's OAID content provider.
package com.github.gzuliyujiang.oaid

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

interface IGetter {
    fun onOAIDGetComplete(result: String)
    fun onOAIDGetError(error: Exception)
}

object DeviceID {
    val OAID_URI: Uri = Uri.parse("content://com.vivo.vms.IdProvider/IdentifierId/OAID")

    @JvmStatic
    fun supportedOAID(context: Context?): Boolean {
        val client = context?.contentResolver?.acquireContentProviderClient(OAID_URI) ?: return false
        client.close()
        return true
    }

    /** Queries the provider on the next turn of the main looper and reports to the getter there. */
    @JvmStatic
    fun getOAID(context: Context?, getter: IGetter) {
        Handler(Looper.getMainLooper()).post {
            try {
                val oaid = context!!.contentResolver.query(OAID_URI, null, null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow("value")) else null
                }
                if (oaid.isNullOrEmpty()) getter.onOAIDGetError(IllegalStateException("OAID unavailable"))
                else getter.onOAIDGetComplete(oaid)
            } catch (e: Exception) {
                getter.onOAIDGetError(e)
            }
        }
    }
}
