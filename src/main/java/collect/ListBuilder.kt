/*
 * An ArrayList that collects timed cue groups.
 */
package collect

import subtitle.CuesWithTiming

class ListBuilder : ArrayList<CuesWithTiming>()
