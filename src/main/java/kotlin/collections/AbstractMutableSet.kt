/*
 * Mutable set base built on java.util.AbstractSet, where subclasses supply size, add and an
 * iterator.
 */
package kotlin.collections

public actual abstract class AbstractMutableSet<E> protected actual constructor() : java.util.AbstractSet<E>(), MutableSet<E> {
    abstract override val size: Int
    abstract override fun add(element: E): Boolean
}
