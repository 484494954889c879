/*
 * Sealed hierarchy: a binding either carries a device id or is the single Bound object.
 */
package com.solroto.digihaler.bluetooth

sealed class Binding

data class ShallowBinding(val deviceId: Long) : Binding()

object Bound : Binding()
