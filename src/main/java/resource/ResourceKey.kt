/*
 * A resource key identified only by an integer id.
 */
package resource

class ResourceKey(val id: Int)
