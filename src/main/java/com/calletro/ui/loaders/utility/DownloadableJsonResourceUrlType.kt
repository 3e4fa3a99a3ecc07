/*
 * Sealed base for the kinds of URL request that JsonResourceUrlBuilder.getUrl matches on
 * exhaustively.
 */
package com.calletro.ui.loaders.utility

sealed class DownloadableJsonResourceUrlType
