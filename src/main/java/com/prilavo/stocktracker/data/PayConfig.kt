/*
 * Empty deprecated object; uses draw a warning pointing to AppConfig.
 */
package com.prilavo.stocktracker.data

@Deprecated("Use AppConfig instead")
object PayConfig
