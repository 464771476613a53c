/*
 * An empty marker type for media load data.
 */
package loading

class MediaLoadData
