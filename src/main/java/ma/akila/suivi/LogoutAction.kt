/*
 * Callable handler that closes the navigation drawer and logs out through the view model.
 */
package ma.akila.suivi

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LogoutAction(
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        // launch returns at once, so logout runs without waiting for the drawer to finish closing.
        scope.launch { drawerState.close() }
        vm.logout()
    }
}
