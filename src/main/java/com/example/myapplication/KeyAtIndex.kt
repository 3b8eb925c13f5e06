package com.example.myapplication

/**
 * Wraps the lambda that is passed as [LazyListScope.items] key parameter.
 */
internal class KeyAtIndex<T>(
  private val key: Function1<T, Any>,
  private val items: List<T>,
) : Function1<Int, Any> {
  /**
   * Key for the item at index; index must lie within items.
   */
  override operator fun invoke(index: Int): Any = this.key.invoke(this.items[index])
}
