/*
 * Callable handler that closes the navigation drawer and switches the view model to the tasks
 * screen.
 */
package ma.akila.suivi

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TasksNavAction(
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val drawerState: DrawerState
) : () -> Unit {
    override fun invoke() {
        // The suspending close runs in its own coroutine, so openTasks is not delayed by it.
        scope.launch { drawerState.close() }
        vm.openTasks()
    }
}
