package live.xproject.xplay.ui.live

import live.xproject.xplay.core.ParentalLock
import live.xproject.xplay.data.model.Category

// A locked category asks the parental lock first and is then selected with the unlock flag set.
internal class SelectCategoryAction(internal val catLocked: Boolean, internal val lockOwner: Any?, internal val vm: LiveViewModel, internal val cat: Category): () -> Unit {
    override fun invoke() {
        // True is passed only from inside the ParentalLock.ask callback. An unlocked category
        // takes the one-argument call.
        if (catLocked) ParentalLock.ask(lockOwner) { vm.selectCategory(cat.categoryId, true) } else vm.selectCategory(cat.categoryId)
    }
}
