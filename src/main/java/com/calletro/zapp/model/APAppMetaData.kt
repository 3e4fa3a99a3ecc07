package com.calletro.zapp.model

import com.calletro.util.AppData

/**
 * URLs of the app's content, under the base URL that the "content_base_url" setting gives.
 */
object APAppMetaData {
    private val baseUrl: String
        get() = AppData.getProperty("content_base_url").trimEnd('/')

    @JvmStatic
    fun buildUrl(folder: String, file: String) = "$baseUrl/$folder/$file"

    @JvmStatic
    @JvmOverloads
    fun buildCellStylesUrl(layoutId: String?, file: String = "cell_styles.json") = buildUrl("layouts", "$layoutId/$file")

    @JvmStatic
    fun buildPresetsMappingUrl(layoutId: String?) = buildUrl("layouts", "$layoutId/presets_mapping.json")

    @JvmStatic
    fun buildPipesEndpointUrl(file: String) = buildUrl("pipes_endpoints", file)
}
