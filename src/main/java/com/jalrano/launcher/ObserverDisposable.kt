/*
 * Removes a lifecycle observer from its owner's lifecycle when the Compose effect that added it is
 * disposed, so no more lifecycle events reach it.
 */
package com.jalrano.launcher

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
