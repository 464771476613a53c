/*
 * Keeps warmed response bodies in a thread-safe map from scope to url to bytes, together with the
 * job currently warming and an executor to run work on. A job's volatile flag lets another thread
 * cancel it while it runs.
 */
package prefetch

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import resource.ResourceKey

interface ResourceNameProvider {
    fun resolveName(key: ResourceKey): String?
}

/**
 * Names are keyed by strings.
 */
class ResourceRegistry(val names: Map<String, Any?>)

class WarmupJob(val scope: String, val url: String, val headers: Map<*, *>) {
    // set by the caller's thread, read by the executor's
    @Volatile
    var cancelled = false
}

class PrefetchHandler(val executor: Executor) {
    var currentJob: WarmupJob? = null

    // scope to url to body bytes
    val warmed = ConcurrentHashMap<String, MutableMap<String, ByteArray>>()
}

class ClearScopeTask(private val handler: PrefetchHandler, private val scope: String) : Runnable {
    override fun run() {
        // Drops every url stored under the scope at once.
        handler.warmed.remove(scope)
    }
}
