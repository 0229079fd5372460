// Stand-in for the phone vendor's OAID content provider (the device side the OAID library reads).
package uts.device

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/** Holds one OAID, set by the test or host; empty means the phone has none (no row). */
class PhoneOaidProvider : ContentProvider() {
    var oaid = ""

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf("value")).apply { if (oaid.isNotEmpty()) addRow(arrayOf(oaid)) }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
