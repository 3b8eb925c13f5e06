package com.example.myapplication

class ItemsIndexedContentLambda(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Every in-range index always yields null; out-of-range indexes throw from the list.
     */
    override operator fun invoke(index: Int): Any? {
        // Only the index bounds are checked; no content type is given
        items[index]
        return null
    }

}
