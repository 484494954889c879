/*
 * Binder that carries a service object, so binding clients can read it directly.
 */
package com.solroto.digihaler.bluetooth

import android.os.Binder

class ServiceBinder<S>(val service: S) : Binder()
