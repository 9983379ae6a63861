/*
 * Resumes a suspended coroutine when a token task completes, giving the token on success and null
 * on failure or cancellation instead of throwing.
 */
package online.evdebex.app.data

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import kotlinx.coroutines.CancellableContinuation

internal class PushTokenListener(
    private val continuation: CancellableContinuation<String?>,
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        continuation.resumeWith(Result.success(if (task.isSuccessful) task.result else null))
    }
}
