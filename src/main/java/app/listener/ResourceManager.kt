package app.listener

/**
 * Holds a native resource of its owner: alive until release() runs the releaser, once.
 */
class ResourceManager(owner: Callback, private val releaser: Callback) {
    private val ownerName: String = owner.javaClass.name

    @Volatile
    private var alive = true

    fun isAlive(): Boolean = alive

    @Synchronized
    fun release() {
        if (alive) {
            alive = false
            releaser.onComplete()
        }
    }

    override fun toString(): String = "ResourceManager($ownerName, alive=$alive)"
}
