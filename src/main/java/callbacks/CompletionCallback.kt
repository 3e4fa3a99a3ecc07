/*
 * Gives hooks.HookCompletion the name CompletionCallback within this package.
 */
package callbacks

typealias CompletionCallback = hooks.HookCompletion
