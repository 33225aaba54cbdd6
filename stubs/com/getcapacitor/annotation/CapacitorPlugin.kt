// Stand-in for the Capacitor Android runtime (com.getcapacitor). See README.md.
package com.getcapacitor.annotation

/** The name under which the web reaches a plugin. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CapacitorPlugin(val name: String)
