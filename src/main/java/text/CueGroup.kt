/*
 * An empty marker type for a group of cues.
 */
package text

class CueGroup
