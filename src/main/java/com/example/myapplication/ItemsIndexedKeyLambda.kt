/*
 * Turns an index into a key by passing the index and that item to key.
 */
package com.example.myapplication

class ItemsIndexedKeyLambda<T>(
    private val key: Function2<Int, T, Any>,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items.get(index))
    }
}
