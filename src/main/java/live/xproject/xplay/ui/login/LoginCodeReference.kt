package live.xproject.xplay.ui.login

import kotlin.Unit
import kotlin.jvm.functions.Function1

// Bound reference to LoginViewModel::onCode, used as LoginScreen's code callback.
internal class LoginCodeReference(
    private val receiver: Any?,
) : Function1<String, Unit> {
    override operator fun invoke(text: String) {
        (receiver as LoginViewModel).onCode(text)
    }
}
