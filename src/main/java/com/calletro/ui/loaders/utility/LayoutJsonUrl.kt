/*
 * Describes a request for a layout JSON URL; a null or empty id selects a default layout.
 */
package com.calletro.ui.loaders.utility

class LayoutJsonUrl(val customLayoutId: String? = null) : DownloadableJsonResourceUrlType()
