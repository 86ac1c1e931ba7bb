package app.velvalia.video

import androidx.navigation.NavHostController

/**
 * Opens the "invite" route, which must match a NavHost destination name; navigate throws if none
 * has it.
 */
class InviteNavAction(private val nav: NavHostController) : () -> Unit {
    override fun invoke() {
        nav.navigate("invite")
    }
}
