/*
 * Turns a DownloadableJsonResourceUrlType request into a URL string through APAppMetaData,
 * choosing a layout id when the request gives none. Layout requests fall back to a tablet or
 * mobile default name. Cell style requests fall back to an id parsed from the
 * tablet_cell_styles_url property, or else to riversConfigurationId. Both fallbacks read
 * OSUtil.isTablet and AppData properties each time a URL is built.
 */
package com.calletro.ui.loaders.utility

import com.calletro.util.AppData
import com.calletro.util.OSUtil
import com.calletro.zapp.model.APAppMetaData

class JsonResourceUrlBuilder {

    fun getUrl(type: DownloadableJsonResourceUrlType): String {
        return when (type) {
            is LayoutJsonUrl -> {
                val layoutId = when {
                    // A non-empty custom id wins; for example, a null id on a tablet with
                    // tablet_cell_styles_url set gives "tablet_layout.json".
                    !type.customLayoutId.isNullOrEmpty() -> type.customLayoutId
                    else -> resolveTabletLayout() ?: DEFAULT_MOBILE_LAYOUT
                }
                APAppMetaData.buildUrl("layouts", "$layoutId.json")
            }

            is PipesEndpointJsonUrl ->
                APAppMetaData.buildPipesEndpointUrl("endpoints.json")

            is CellStylesJsonUrl ->
                APAppMetaData.buildCellStylesUrl(
                    type.customLayoutId.takeIf { !it.isNullOrEmpty() }
                        ?: getDefaultLayoutId(),
                    "cell_styles.json"
                )
        }
    }

    /**
     * On a tablet, the id embedded in tablet_cell_styles_url takes priority; off tablets, or when
     * parsing yields an empty id, riversConfigurationId is returned.
     */
    fun getDefaultLayoutId(): String {
        if (OSUtil.isTablet()) {
            // Try to parse layout id from tablet_cell_styles_url
            val fromTabletUrl = parseTabletLayoutIdFromConfig()
            if (fromTabletUrl != null) return fromTabletUrl
        }
        return AppData.getProperty("riversConfigurationId")
    }

    //get layout for tablet if it exists
    private fun resolveTabletLayout(): String? {
        if (!OSUtil.isTablet()) return null
        val tabletConfig = AppData.getProperty("tablet_cell_styles_url", "")
        // Only whether the property is non-empty matters here, not what it contains.
        return if (tabletConfig.isNotEmpty()) DEFAULT_TABLET_LAYOUT else null
    }

    private fun parseTabletLayoutIdFromConfig(): String? {
        val configString = AppData.getProperty("tablet_cell_styles_url", "")
        //get between layouts/ and /cell_styles.json
        val startToken = "layouts/"
        val endToken = "/cell_styles.json"

        // substringAfter and substringBefore return the whole string when a token is absent, so
        // "x/layouts/abc/cell_styles.json" gives "abc", while a value holding neither token comes
        // back unchanged; only an empty result becomes null.
        val layoutId = configString.substringAfter(startToken).substringBefore(endToken)
        return layoutId.takeIf { it.isNotEmpty() }
    }

    companion object {
        const val DEFAULT_MOBILE_LAYOUT = "layout"
        const val DEFAULT_TABLET_LAYOUT = "tablet_layout"
    }
}
