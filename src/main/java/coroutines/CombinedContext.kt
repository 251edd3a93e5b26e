/*
 * Holds a coroutine context as a left-leaning chain. Each node keeps one element, plus everything
 * added before it in left, and the chain ends in a plain element. get and minusKey walk from the
 * newest element toward the oldest, while fold visits the oldest first.
 */
package coroutines

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContext(
    private val left: CoroutineContext,
    private val element: Element
) : CoroutineContext, Serializable {

    override fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            // The newest element is checked first, so on a duplicate key the later one wins.
            val elem = cur.element[key]
            if (elem != null) return elem
            if (cur.left is CombinedContext) {
                cur = cur.left
            } else {
                return cur.left[key]
            }
        }
    }

    override fun <R> fold(
        initial: R,
        operation: (R, Element) -> R
    ): R = operation(left.fold(initial, operation), element)

    override fun minusKey(key: Key<*>): CoroutineContext {
        // Removing this node's element returns left as it is, without building a new node.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            newLeft === left -> this
            // When only this element remains, it is returned alone instead of being wrapped.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }

    private fun size(): Int {
        var cur = this
        // Starts at 2 because the innermost node holds a plain left element; for example, two
        // nested nodes give 3.
        var size = 2
        while (true) {
            cur = cur.left as? CombinedContext ?: return size
            size++
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Equal sizes, plus every element of this being found in other, means both hold the same
        // elements in any order.
        if (other !is CombinedContext || other.size() != size()) return false
        // every element of this context must also be present in the other one
        var cur = this
        while (true) {
            if (other[cur.element.key] != cur.element) return false
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                next as Element
                return other[next.key] == next
            }
        }
    }

    override fun hashCode(): Int = left.hashCode() + element.hashCode()

    override fun toString(): String =
        "[" + fold("") { acc, element -> if (acc.isEmpty()) element.toString() else "$acc, $element" } + "]"
}
