/*
 * Callable handler that closes the navigation drawer and switches the view model to the updates
 * screen.
 */
package ma.akila.suivi

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdatesNavAction(
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        // The suspending close runs in its own coroutine, so openUpdates is not delayed by it.
        scope.launch { drawerState.close() }
        vm.openUpdates()
    }
}
