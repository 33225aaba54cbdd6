// Stand-in for the Capacitor Android runtime (com.getcapacitor). See README.md.
package com.getcapacitor

/** Marks a plugin method that the web may call by its name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class PluginMethod
