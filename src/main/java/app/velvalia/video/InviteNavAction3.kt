package app.velvalia.video

import androidx.navigation.NavHostController

/**
 * Navigates to "invite"; fails at runtime if no destination has that route.
 */
class InviteNavAction3(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("invite")
    }
}
