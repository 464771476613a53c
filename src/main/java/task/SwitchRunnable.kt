/*
 * Fetches a warmup job's url with its headers and stores the body in the handler's map under the
 * job's scope and url. It stores the body only for a 2xx answer on a job that was not cancelled
 * during the read. The true or false outcome is passed to the result's success, and an IOException
 * counts as false.
 */
package task

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import platform.PlatformResult
import prefetch.PrefetchHandler
import prefetch.WarmupJob

/** Kind 9, the only kind in use, warms the job: its body is fetched and kept under its scope and url. */
class SwitchRunnable(val handler: PrefetchHandler, val job: WarmupJob, val result: PlatformResult, val kind: Int) : Runnable {
    override fun run() {
        val warmed = try {
            warm()
        } catch (e: IOException) {
            false
        }
        result.success(warmed)
    }

    private fun warm(): Boolean {
        val connection = URL(job.url).openConnection() as HttpURLConnection
        try {
            for ((name, value) in job.headers) {
                connection.setRequestProperty("$name", "$value")
            }
            if (connection.responseCode !in 200..299) {
                return false
            }
            val body = connection.inputStream.use { it.readBytes() }
            // The flag is checked only after the body is read, so a cancel during the download
            // discards the body and stores nothing.
            if (job.cancelled) {
                return false
            }
            // Because warmed is a ConcurrentHashMap, the concurrent getOrPut is used, which puts a
            // new scope map only if none is there yet.
            handler.warmed.getOrPut(job.scope) { ConcurrentHashMap() }[job.url] = body
            return true
        } finally {
            connection.disconnect()
        }
    }
}
