/*
 * A CompletableFuture that holds any nullable value.
 */
package futures

import java.util.concurrent.CompletableFuture

class ChainedFuture : CompletableFuture<Any?>()
