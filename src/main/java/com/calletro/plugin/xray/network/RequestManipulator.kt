/*
 * Rewrites the URLs of outgoing HTTP requests using rules set through a debug string value, one
 * regex and one replacement per line. The rules are compiled into one shared list. That list is
 * rebuilt whenever the storage bus reports that the redirect key in the debug_tools namespace
 * changed or was removed. Each intercepted request is checked against the rules in order, and the
 * first match decides the new URL. A separate routine checks rule text line by line and reports
 * each problem through a callback.
 */
package com.calletro.plugin.xray.network

import com.calletro.analytics.mapper.IMatcher
import com.calletro.analytics.mapper.IPattern
import com.calletro.debugging.DebugFeatures
import com.calletro.eventbus.EventBus
import com.calletro.eventbus.Subscribe
import com.calletro.storage.api.Storages
import com.calletro.storage.api.events.KeyChanged
import com.calletro.storage.api.events.KeyRemoved
import com.calletro.util.APLogger
import okhttp3.Interceptor
import okhttp3.Response
import subscriptions.subscribeObject

class RequestManipulator : Interceptor {

    data class RewriteRule(
        val matcher: String,
        var rewrite: String
    )

    class CompiledRule(
        rule: RewriteRule
    ) {
        val pattern: IPattern = IPattern.compile(rule.matcher)
        val replacement: String = rule.rewrite
    }

    companion object {
        const val RedirectRulesKey = "redirect"

        /**
         * Filled lazily on first access. loadRules later clears and refills this same list object,
         * so it also serves as the lock for readers and writers.
         */
        private val matchers: MutableList<CompiledRule> by lazy {
            parseRules()
        }

        private val whitespacePattern = "\\s".toRegex()

        init {
            // Reload the rules whenever the redirect key changes in local storage
            EventBus.get().subscribeObject(this, "StorageEvents/${Storages.StorageType.local.id}")
        }

        // Each rule line is "<regex> <replacement>"; blank lines and lines starting with # are skipped
        private fun parseRules(): MutableList<CompiledRule> {
            val rules = DebugFeatures.getStringValue(RedirectRulesKey)
            if (rules.isNullOrBlank()) return ArrayList()
            return try {
                // The split is on any single whitespace character, so "a  b" with two spaces gives
                // [a, , b], which has three parts and is rejected. A trailing space adds an empty
                // part in the same way.
                val rewriteRules = rules.lines()
                    .filter { it.isNotBlank() && !it.startsWith("#") }
                    .map { line -> line.split(whitespacePattern) }
                    .mapNotNull { parts ->
                        if (parts.size == 2) {
                            CompiledRule(RewriteRule(parts[0], parts[1]))
                        } else {
                            APLogger.error(
                                "RequestManipulator",
                                "Invalid rule '$parts'"
                            )
                            null
                        }
                    }
                // Logged even when every line was rejected and the list is empty.
                APLogger.getLogger().info(
                    "RequestManipulator",
                    "New rules applied",
                    mapOf("rules" to rules)
                )
                rewriteRules.toMutableList()
            } catch (ex: Exception) {
                APLogger.getLogger().error(
                    "RequestManipulator",
                    "Failed to parse redirect rules",
                    ex,
                    mapOf("rules" to rules)
                )
                ArrayList()
            }
        }

        @JvmStatic
        fun reloadRules() {
            loadRules()
        }

        private fun loadRules() {
            // Parsing happens outside the lock, and only the swap is synchronized. Because of
            // this, findMatch sees either the whole old list or the whole new one.
            val newRules = parseRules()
            synchronized(matchers) {
                matchers.clear()
                if (newRules.isNotEmpty())
                    matchers.addAll(newRules)
                else
                    APLogger.info("RequestManipulator", "No rules found")
            }
        }

        /**
         * Returns true only if every line passes validateRule, and blank input counts as valid.
         * All lines are checked, not just up to the first failure. Each failing line is reported
         * through onError with its zero-based index, the line and a message.
         */
        fun validateRules(rules: String, onError: (Int, String, String) -> Unit): Boolean {
            if (rules.isBlank()) return true
            return try {
                val invalidRules = rules.lines()
                    .mapIndexed { idx, rule -> rule to validateRule(rule, onError, idx) }
                    .filter { !it.second }
                invalidRules.isEmpty()
            } catch (ex: Exception) {
                APLogger.getLogger().error(
                    "RequestManipulator",
                    "Failed to parse redirect rules",
                    ex,
                    mapOf("rules" to rules)
                )
                false
            }
        }

        private fun validateRule(
            rule: String,
            onError: (Int, String, String) -> Unit,
            index: Int
        ): Boolean {
            // Uses the same skip rule as parseRules, so blank lines and comment lines never fail.
            if (rule.isBlank() || rule.startsWith("#")) return true
            val parts = rule.split(whitespacePattern)
            val result = if (parts.size == 2) {
                try {
                    // Compiled only to see whether it throws; the result is thrown away.
                    IPattern.compile(parts[0])
                    true
                } catch (ex: Exception) {
                    onError(index, rule, "Failed to parse regex '${parts[0]}': ${ex.message}")
                    false
                }
            } else {
                onError(index, rule, "Rule must have exactly two parts separated by space")
                false
            }
            return result
        }

        /**
         * Returns the first rule, in list order, whose matcher reports matches() as true. The lazy
         * sequence stops at that rule, so earlier rules take precedence over later ones.
         */
        private fun findMatch(url: String): Pair<CompiledRule, IMatcher>? {
            synchronized(matchers) {
                return matchers
                    .asSequence()
                    .map { rule ->
                        val matcher = rule.pattern.matcher(url)
                        rule to matcher
                    }
                    .firstOrNull { it.second.matches() }
            }
        }

        @Subscribe
        fun onKeyChanged(event: KeyChanged) {
            // Only the redirect key in this namespace triggers a reload, and both change and
            // removal rebuild the list from the current debug value.
            if (event.namespace == "debug_tools") {
                if (event.key == RedirectRulesKey) {
                    loadRules()
                }
            }
        }

        @Subscribe
        fun onKeyRemoved(event: KeyRemoved) {
            if (event.namespace == "debug_tools") {
                if (event.key == RedirectRulesKey) {
                    loadRules()
                }
            }
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val url = original.url().toString()

        findMatch(url)?.let { (rule, match) ->
            val result = match.replaceAll(rule.replacement)
            APLogger.getLogger().debug(
                "RequestManipulator",
                "Rewrite rule ${rule.pattern.pattern()} triggered",
                mapOf("url" to url, "rewritten" to result)
            )
            // newBuilder carries over the rest of the original request, and only the URL is
            // replaced with the rewritten string.
            val request = original.newBuilder()
                .url(result)
                .build()
            return chain.proceed(request)
        }
        // When no rule matches, the request goes on unchanged.
        return chain.proceed(original)
    }
}
