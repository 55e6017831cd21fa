package de.quaneza.mobile.main2

import io.reactivex.Single

/**
 * The items of the main screen's bottom bar.
 */
class BottomItemsUseCase(private val itemsProvider: ItemsProvider) {

    fun getItems(): Single<List<BottomItem>> = itemsProvider.observeNavItems(ItemsProvider.ItemType.TYPE_NORMAL)
}
