/*
 * Reads and rewrites a JSON engine config with org.json, centred on its first outbound of type
 * selector. selectorNodes and applyChoices both find that outbound through selectorOf and its node
 * tags through nodesOf. Text that does not parse, or has no selector, gives an empty node list or
 * is returned untouched.
 */
package com.renvarix.accelerator.vpn

import org.json.JSONArray
import org.json.JSONObject

/** The config's `selector` outbound, or null when the text is not such a config. */
private fun selectorOf(config: JSONObject): JSONObject? {
    val outbounds = config.optJSONArray("outbounds") ?: return null
    // Only the first outbound whose type is selector counts. An entry of outbounds that is not an
    // object makes getJSONObject throw.
    return (0 until outbounds.length()).map { outbounds.getJSONObject(it) }.firstOrNull { it.optString("type") == "selector" }
}

private fun nodesOf(selector: JSONObject): List<String> {
    val nodes = selector.optJSONArray("outbounds") ?: return emptyList()
    // Each entry must be a string, or getString throws. A selector without an outbounds array
    // lists no nodes.
    return (0 until nodes.length()).map { nodes.getString(it) }
}

/** Node names listed by the subscription's selector; empty when there is none. */
internal fun selectorNodes(configText: String): List<String> =
    runCatching { selectorOf(JSONObject(configText)) }.getOrNull()?.let(::nodesOf) ?: emptyList()

/**
 * Applies the user's choices: the selector's default becomes [node] when it lists it; in `global`
 * mode every connection goes to the selector, in `rule` mode the config's rules stay. Text that is
 * not such a config is handed on unchanged, for the engine to refuse.
 */
internal fun applyChoices(configText: String, node: String?, mode: String): String {
    val config = runCatching { JSONObject(configText) }.getOrNull() ?: return configText
    val selector = selectorOf(config) ?: return configText
    // A node the selector does not list leaves the default as it was. For example, 德国 01 against
    // [香港 01, 日本 01] keeps 香港 01.
    if (node != null && node in nodesOf(selector)) selector.put("default", node)
    if (mode == "global") {
        val route = config.optJSONObject("route") ?: JSONObject().also { config.put("route", it) }
        // With rules emptied, only final decides, so every connection goes to the selector's tag,
        // for example proxy. A config without a route object gets a new one.
        route.put("rules", JSONArray()).put("final", selector.getString("tag"))
    }
    // The whole modified object is serialised again, so formatting can differ from the input text.
    return config.toString()
}
