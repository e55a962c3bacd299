/*
 * Exercises my items, search, the full inventory list and the order list through the app, while
 * seeding and reading the backend directly through the API. seed names the items Bolt 0, Bolt 1
 * and so on, with supplier Acme and part P-n, so search strings and row positions can be
 * predicted. idOf, cart and inOrder read back ids, order lines and the row background that marks
 * an ordered item. A result that one screen hands to the screen that opened it is checked by
 * finishing the child with back and then looking at the parent's rows.
 */
package com.draralor

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.draralor.activity.AddItemActivity
import com.draralor.activity.CartActivity
import com.draralor.activity.InventoryActivity
import com.draralor.activity.MainActivity
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J4 to J11: my items, search, order list and placing the order. */
class ItemsTest : Jobs() {
    private fun seed(count: Int) = repeat(count) { api.addItemToInventoryList("Acme", "Bolt $it", "P-$it").blockingAwait() }

    /**
     * Takes the id of the first search hit; Gson reads JSON numbers as Double, hence the
     * conversion.
     */
    private fun idOf(name: String) =
        ((api.searchItems(name).blockingGet().data as List<*>).first() as Map<*, *>)["id"].let { (it as Double).toInt() }

    @Suppress("UNCHECKED_CAST")
    private fun cart() = (api.getCartItems().blockingGet().data as Map<*, *>)["data"] as List<Map<String, Any>>

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * A row is in the order list when its background was built from item_added_background.
     */
    private fun inOrder(row: View) =
        shadowOf(row.findViewById<View>(R.id.rootLayout).background).createdFromResId == R.drawable.item_added_background

    private fun count(list: RecyclerView) = list.adapter!!.itemCount

    @Test
    fun myItemsLoadPageByPageAndRefreshFromPageOne() {
        val main = signIn<MainActivity>("pages@shop.io")
        seed(25)
        // Two adds of Bolt 3 should show as 2x on its row after the refresh.
        repeat(2) { api.addToCart(idOf("Bolt 3")).blockingAwait() }
        pull(main.swipToRefresh)
        assertEquals(25, count(main.rvItems))
        // Scrolling to row 24 reaches the end of the list; the count must still be 25 afterwards,
        // so no rows are added twice.
        assertEquals("Bolt 24", text(row(main.rvItems, 24), R.id.tvName))
        assertEquals(25, count(main.rvItems))
        val row = row(main.rvItems, 3)
        assertEquals("2x", text(row, R.id.tvQuantity))
        assertTrue(inOrder(row))
        assertFalse(inOrder(row(main.rvItems, 4)))
        // Items that are not in the order list hide the quantity view entirely.
        assertEquals(View.GONE, row(main.rvItems, 4).findViewById<View>(R.id.tvQuantity).visibility)
    }

    @Test
    fun searchNeedsTwoCharactersAndReplacesTheList() {
        val main = signIn<MainActivity>("search@shop.io")
        seed(25)
        pull(main.swipToRefresh)
        // A single character leaves the full list of 25 in place.
        main.etSearch.setText("B")
        idle()
        assertEquals(25, count(main.rvItems))
        main.etSearch.setText("Bolt 1")
        idle()
        // Bolt 1 matches Bolt 1 and Bolt 10 to Bolt 19, so 1 + 10 = 11 rows, and the screen flags
        // that it is showing search results.
        assertEquals(11, count(main.rvItems))
        assertTrue(main.searchCase)
        // A pull leaves search mode and reloads all 25 items.
        pull(main.swipToRefresh)
        assertEquals(25, count(main.rvItems))
    }

    @Test
    fun laterSearchWinsOverAnOlderReply() {
        val main = signIn<MainActivity>("typing@shop.io")
        seed(11)
        // Both search calls are held and then run newest first, so the Bolt 10 reply (one hit)
        // lands before the older Bolt 1 reply (Bolt 1 and Bolt 10); a single row means the older
        // reply was dropped.
        crossed {
            main.etSearch.setText("Bolt 1")
            main.etSearch.setText("Bolt 10")
        }
        assertEquals(1, count(main.rvItems))
        assertEquals("Bolt 10", text(row(main.rvItems, 0), R.id.tvName))
    }

    @Test
    fun addToOrderListMarksRowAndServer() {
        val main = signIn<MainActivity>("add@shop.io")
        seed(2)
        pull(main.swipToRefresh)
        // tap moves the clock 2 seconds, so the click throttle does not swallow the second tap and
        // it counts.
        repeat(2) { tap(row(main.rvItems, 1).findViewById(R.id.btnAddToCart)) }
        assertEquals("2x", text(row(main.rvItems, 1), R.id.tvQuantity))
        assertTrue(inOrder(row(main.rvItems, 1)))
        assertEquals(listOf("Bolt 1"), cart().map { it["item"] })
        // Gson reads the quantity as 2.0.
        assertEquals(2.0, cart()[0]["quantity"])
    }

    @Test
    fun deleteAsksThenRemovesRowAndItem() {
        val main = signIn<MainActivity>("delete@shop.io")
        seed(2)
        pull(main.swipToRefresh)
        tap(row(main.rvItems, 0).findViewById(R.id.btnRemove))
        // Cancelling keeps both rows.
        answer(false)
        assertEquals(2, count(main.rvItems))
        tap(row(main.rvItems, 0).findViewById(R.id.btnRemove))
        answer(true)
        assertEquals(1, count(main.rvItems))
        assertEquals("Bolt 1", text(row(main.rvItems, 0), R.id.tvName))
        // The backend search confirms that Bolt 0 is gone, not just hidden on screen.
        assertEquals(listOf("Bolt 1"), (api.searchItems("Bolt").blockingGet().data as List<*>).map { (it as Map<*, *>)["item"] })
    }

    @Test
    fun addItemNeedsItemAndSupplierThenMainReloads() {
        val main = signIn<MainActivity>("new@shop.io")
        tap(main.btnAddItem)
        val add = next<AddItemActivity>(main)
        tap(add.findViewById(R.id.btnAddToInventoryList))
        // Both fields are required, and the check runs before any call, so no toast appears.
        assertEquals("Required", add.findViewById<EditText>(R.id.etItem).error)
        assertEquals("Required", add.findViewById<EditText>(R.id.etSupplier).error)
        assertNull(toast)
        add.findViewById<EditText>(R.id.etItem).setText("Washer")
        add.findViewById<EditText>(R.id.etSupplier).setText("Acme")
        tap(add.findViewById(R.id.btnAddToInventoryList))
        assertEquals("Item Added", toast)
        // Handing back RESULT_OK should make main reload, showing the new item with an empty part
        // number.
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        back(add, main)
        assertEquals(1, count(main.rvItems))
        assertEquals("Washer", text(row(main.rvItems, 0), R.id.tvName))
        assertEquals("", text(row(main.rvItems, 0), R.id.tvPartNumber))
    }

    @Test
    fun fullInventoryListWorksAndPassesChangesOn() {
        val main = signIn<MainActivity>("full@shop.io")
        seed(3)
        tap(main.btnFullInventoryList)
        val inventory = next<InventoryActivity>(main)
        val list = inventory.findViewById<RecyclerView>(R.id.rvInventoryList)
        assertEquals(3, count(list))
        inventory.findViewById<EditText>(R.id.etSearch).setText("Bolt 2")
        idle()
        assertEquals(1, count(list))
        // The pull drops the Bolt 2 search and reloads all three items.
        pull(inventory.findViewById(R.id.swipToRefresh))
        assertEquals(3, count(list))
        tap(row(list, 0).findViewById(R.id.btnAddToCart))
        tap(row(list, 1).findViewById(R.id.btnRemove))
        answer(true)
        assertEquals(2, count(list))
        tap(inventory.findViewById(R.id.btnViewMyOrder))
        val cart = next<CartActivity>(inventory)
        tap(row(cart.findViewById(R.id.rvCarList), 0).findViewById(R.id.btnRemoveFromCart))
        answer(true)
        back(cart, inventory)
        // Back in inventory, Bolt 0 is no longer marked, because the order-list change came back
        // as a result.
        assertFalse(inOrder(row(list, 0)))
        assertEquals(Activity.RESULT_OK, shadowOf(inventory).resultCode)
        // Main then reflects the deletion of Bolt 1 that was made in inventory.
        back(inventory, main)
        assertEquals(listOf("Bolt 0", "Bolt 2"), (0..1).map { text(row(main.rvItems, it), R.id.tvName) })
    }

    @Test
    fun orderListShowsQuantitiesAndRemovesAfterAsking() {
        val main = signIn<MainActivity>("cart@shop.io")
        seed(3)
        repeat(2) { api.addToCart(idOf("Bolt 0")).blockingAwait() }
        api.addToCart(idOf("Bolt 2")).blockingAwait()
        tap(main.btnViewMyOrder)
        val cart = next<CartActivity>(main)
        val list = cart.findViewById<RecyclerView>(R.id.rvCarList)
        // The rows follow the backend's order lines: Bolt 0 twice and Bolt 2 once.
        assertEquals(listOf("2x", "1x"), (0..1).map { text(row(list, it), R.id.tvQuantity) })
        tap(row(list, 0).findViewById(R.id.btnRemoveFromCart))
        answer(false)
        assertEquals(2, count(list))
        tap(row(list, 0).findViewById(R.id.btnRemoveFromCart))
        answer(true)
        assertEquals(listOf("Bolt 2"), cart().map { it["item"] })
        // The removal is reported to the opener as RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(cart).resultCode)
        pull(cart.findViewById<SwipeRefreshLayout>(R.id.swipToRefresh))
        assertEquals("Bolt 2", text(row(list, 0), R.id.tvName))
        assertEquals(1, count(list))
    }

    @Test
    fun failedOrderListRefreshLeavesNoStaleRows() {
        val main = signIn<MainActivity>("stale@shop.io")
        seed(6)
        (0..5).forEach { api.addToCart(idOf("Bolt $it")).blockingAwait() }
        tap(main.btnViewMyOrder)
        val cart = next<CartActivity>(main)
        val list = cart.findViewById<RecyclerView>(R.id.rvCarList)
        // Logging out on the backend makes the next refresh fail; scrolling afterwards must find
        // none of the six rows shown before.
        api.logout().blockingAwait()
        pull(cart.findViewById(R.id.swipToRefresh))
        list.scrollBy(0, 1000)
        assertEquals(0, list.childCount)
    }

    @Test
    fun placeOrderSendsEmailAndEmptiesTheList() {
        val main = signIn<MainActivity>("order@shop.io")
        seed(2)
        repeat(2) { api.addToCart(idOf("Bolt 1")).blockingAwait() }
        pull(main.swipToRefresh)
        tap(main.btnViewMyOrder)
        val cart = next<CartActivity>(main)
        tap(cart.findViewById<Button>(R.id.btnPlaceOrder))
        assertEquals("Email Sent", toast)
        assertTrue(cart.isFinishing)
        // The backend writes each sent mail to its log; the body lists quantity, item, part number
        // and supplier.
        assertTrue(log.readText().contains("To: order@shop.io\nSubject: Order\n\n2 x Bolt 1, part number P-1, supplier Acme\n"))
        assertEquals(emptyList<Any>(), cart())
        back(cart, main)
        // After the order, main's Bolt 1 row is no longer marked.
        assertFalse(inOrder(row(main.rvItems, 1)))
    }

    @Test
    fun failedCallsShowServerOrConnectionMessage() {
        val main = signIn<MainActivity>("fail@shop.io")
        seed(1)
        pull(main.swipToRefresh)
        // The item vanishes from the backend, so adding it fails with the server message.
        api.removeItem(idOf("Bolt 0")).blockingAwait()
        tap(row(main.rvItems, 0).findViewById(R.id.btnAddToCart))
        assertEquals(app.getString(R.string.error_server_connection), toast)
        // Only the app's connectivity check sees this state; the test's own API calls still reach
        // the backend.
        offline()
        tap(row(main.rvItems, 0).findViewById(R.id.btnAddToCart))
        assertEquals(app.getString(R.string.error_internet_connection), toast)
        api.logout().blockingAwait()
        pull(main.swipToRefresh)
        // The expected text is the backend's own refusal message, and the list is emptied.
        assertEquals("Unauthenticated.", toast)
        assertEquals(0, count(main.rvItems))
    }
}
