package com.example.myapplication

/**
 * Wraps the lambda that is passed as [LazyListScope.items] contentType parameter.
 */
internal class ContentTypeAtIndex<T>(
  private val contentType: Function1<T, Any?>,
  private val items: List<T>,
) : Function1<Int, Any?> {
  /**
   * Content type for the item at index; index must lie within items.
   */
  override operator fun invoke(index: Int): Any? = this.contentType.invoke(this.items[index])
}
