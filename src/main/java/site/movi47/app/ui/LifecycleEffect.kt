/*
 * Calls onResume on every ON_RESUME event of the given owner for as long as this composable stays
 * in composition.
 */
package site.movi47.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

@Composable
internal fun LifecycleEffect(lifecycle: LifecycleOwner, onResume: () -> Unit) {
    // The observer always calls the latest onResume, so a new lambda needs no new observer.
    val currentOnResume by rememberUpdatedState(onResume)
    // A different owner disposes the old effect and registers a new observer.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) currentOnResume()
        }
        lifecycle.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycle, observer)
    }
}
