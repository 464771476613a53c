/*
 * A player that holds its current media metadata, with related marker types.
 */
package player

import media.MediaMetadata

class Player(var mediaMetadata: MediaMetadata)

class ComponentListener(val player: Player)

class DecoderCounters

class DecoderReuseEvaluation
