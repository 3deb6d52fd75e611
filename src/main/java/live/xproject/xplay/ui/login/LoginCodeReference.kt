package live.xproject.xplay.ui.login

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to LoginViewModel::onCode, used as LoginScreen's code callback.
internal class LoginCodeReference(
    receiver: Any?,
) : FunctionReferenceImpl(1, receiver, LoginViewModel::class.java, "onCode", "onCode(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override operator fun invoke(text: String) {
        (receiver as LoginViewModel).onCode(text)
    }
}
