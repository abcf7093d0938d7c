/*
 * Runs a scheduled release check: the lookup runs on the IO dispatcher, the check time is stored,
 * a notification is posted if a release comes back, and the scheduler is told whether to retry.
 */
package org.lanladex.app

import android.app.job.JobParameters
import android.app.job.JobService
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReleaseCheckJob : JobService() {
    private var check: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        // The coroutine is kept so onStopJob can cancel it, and every path that is not cancelled
        // ends in jobFinished.
        check = CoroutineScope(Dispatchers.Main).launch {
            try {
                val release = withContext(Dispatchers.IO) {
                    Updates(applicationContext).available()
                }
                getSharedPreferences(Updates.PREFS, MODE_PRIVATE)
                    .edit()
                    .putLong(Updates.PUSH_CHECK, System.currentTimeMillis())
                    .apply()
                release?.let { UpdateNotifications.notify(applicationContext, it) }
                jobFinished(params, false)
            } catch (error: CancellationException) {
                // Rethrown so that a stop from the scheduler ends the coroutine without reporting
                // a finish or a retry.
                throw error
            } catch (_: IOException) {
                // Network failures ask the scheduler to retry the job later.
                jobFinished(params, true)
            } catch (_: Exception) {
                jobFinished(params, false)
            }
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        check?.cancel()
        return true
    }
}
