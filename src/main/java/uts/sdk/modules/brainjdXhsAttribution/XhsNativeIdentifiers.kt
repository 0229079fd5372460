/*
 * Holds the one string value that getIdentifiers hands to its success callback.
 */
package uts.sdk.modules.brainjdXhsAttribution

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class XhsNativeIdentifiers(
    @JsonNotNull
    open var caid1Md5: String
): UTSObject()
