package com.calletro.eventbus

/**
 * Marks a one-parameter method that receives the events of its parameter's type.
 */
@Target(AnnotationTarget.FUNCTION)
annotation class Subscribe
