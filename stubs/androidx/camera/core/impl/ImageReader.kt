// Stand-in for the camera library's image reader and its image-available listener.
package androidx.camera.core.impl

interface a1_2 {
    fun f(reader: b1_2)
}

fun interface b1_2 {
    fun acquireLatestImage(): AutoCloseable?
}
