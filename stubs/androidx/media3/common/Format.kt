// Stand-in for the media library's format.
package androidx.media3.common

class b_2
