package kotlin.comparisons

/**
 * A comparator that reverses the order of elements.
 */
internal class ReversedComparator<T>(val comparator: Comparator<T>): Comparator<T> {
    /**
     * Swapping arguments flips the order: for ints, compare(1, 2) is positive.
     */
    override fun compare(a: T, b: T): Int = comparator.compare(b, a)

    /**
     * Reversing twice hands back the wrapped comparator, not another wrapper.
     */
    override fun reversed(): Comparator<T> = comparator
}
