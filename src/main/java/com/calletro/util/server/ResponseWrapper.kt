/*
 * Carries a response status code, an optional body and headers in mutable fields.
 */
package com.calletro.util.server

data class ResponseWrapper(var code: Int, var body: String?, var headers: Map<String, String>)
