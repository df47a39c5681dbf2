/*
 * Runs submitted Runnables on one cached thread pool created with the instance. A task submitted
 * after shutdown is skipped without notice, and a rejected task is only logged.
 */
package app.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class TaskExecutor {
    @JvmField
    var executor: ExecutorService? = null

    init {
        ensureExecutor()
    }

    fun execute(command: Runnable?) {
        try {
            if (!executor!!.isShutdown) {
                executor?.execute(command)
            }
        } catch (e: RejectedExecutionException) {
            Logger.logException(e)
        }
    }

    fun ensureExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool()
        }
    }

    object Holder {
        val INSTANCE: TaskExecutor? = TaskExecutor()
    }
}
