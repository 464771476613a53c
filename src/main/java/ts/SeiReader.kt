/*
 * Holds the sample lists that caption data is written to.
 */
package ts

import subtitle.Sample

class SeiReader(val outputs: List<MutableList<Sample>>)
