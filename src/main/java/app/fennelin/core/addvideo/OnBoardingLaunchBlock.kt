package app.fennelin.core.addvideo

import app.util.UserUtils
import fenrotix.apps.fennelin.activities.OnBoardingActivity
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/**
 * The block that onboarding launches on Main: it loads the remote config while the slides show.
 */
class OnBoardingLaunchBlock(
    val activity: OnBoardingActivity,
    continuation: Continuation<Unit>?
) : (CoroutineScope, Continuation<Unit>) -> Any? {

    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        val block: suspend () -> Unit = { UserUtils.getConfigData() }
        return block.startCoroutineUninterceptedOrReturn(continuation)
    }
}
