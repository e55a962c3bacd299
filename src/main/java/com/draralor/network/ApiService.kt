/*
 * Retrofit interface that declares the server endpoints the app calls. Calls that return data
 * yield Single<ServerResponse>, and callers convert its untyped data field themselves. Calls with
 * only success or failure as an outcome yield Completable. Most writes are multipart POSTs that
 * send each argument as a named form part, while reads and a few actions, such as logout,
 * placeOrder and clearCompletedTodos, are GETs. No request is sent until the returned Rx type is
 * subscribed.
 */
package com.draralor.network

import com.draralor.model.ServerResponse
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @GET("user/automatic-order/times")
    fun getAutomaticOrderTimes(): Single<ServerResponse>

    @GET("item")
    fun getMyItems(@Query("page") page: Int): Single<ServerResponse>

    @GET("todo")
    fun getMyTodos(): Single<ServerResponse>

    @GET("item/cart")
    fun getCartItems(): Single<ServerResponse>

    @GET("supplier/all")
    fun getAllSuppliers(): Single<ServerResponse>

    /**
     * The supplier id is placed into the URL path in place of {id}.
     */
    @GET("supplier/{id}")
    fun getSupplierItems(@Path("id") id: Int): Single<ServerResponse>

    @GET("user/me")
    fun getUser(): Single<ServerResponse>

    @GET("logout")
    fun logout(): Completable

    @Multipart
    @POST("item/search")
    fun searchItems(@Part("query") query: String): Single<ServerResponse>

    @Multipart
    @POST("todo/delete")
    fun removeTodo(@Part("todo_id") todoId: Int): Completable

    @Multipart
    @POST("todo/add")
    fun addTodo(@Part("description") description: String): Single<ServerResponse>

    /**
     * Places the order with a GET and no body; only success or failure comes back.
     */
    @GET("item/place-order")
    fun placeOrder(): Completable

    @Multipart
    @POST("item/add-to-cart")
    fun addToCart(@Part("item_id") itemId: Int): Completable

    @Multipart
    @POST("item/remove-from-cart")
    fun removeFromCart(@Part("item_id") itemId: Int): Completable

    @Multipart
    @POST("item/delete")
    fun removeItem(@Part("item_id") itemId: Int): Completable

    @GET("todo/clear-completed")
    fun clearCompletedTodos(): Completable

    @Multipart
    @POST("user/automatic-order")
    fun updateAutomaticOrder(@Part("automatic_order") automaticOrder: Int): Completable

    @Multipart
    @POST("user/automatic-order/add-time")
    fun addTime(@Part("day") day: Int, @Part("time") time: String): Completable

    @Multipart
    @POST("user/automatic-order/delete-time")
    fun deleteTime(@Part("time_id") timeId: Int): Completable

    @Multipart
    @POST("login")
    fun login(@Part("email") email: String, @Part("password") password: String): Single<ServerResponse>

    @Multipart
    @POST("register")
    fun register(@Part("email") email: String, @Part("password") password: String): Single<ServerResponse>

    @Multipart
    @POST("todo/search")
    fun searchTodos(@Part("query") query: String): Single<ServerResponse>

    @Multipart
    @POST("item/add-to-my-list")
    fun addItemToInventoryList(
            @Part("supplier") supplier: String,
            @Part("item") item: String,
            @Part("part_number") partNumber: String
    ): Completable

    @Multipart
    @POST("item/add")
    fun addItem(@Part("name") name: String, @Part("part_number") partNumber: String, @Part("supplier_id") supplierId: Int): Completable

    @Multipart
    @POST("supplier/add")
    fun addSupplier(@Part("name") name: String): Completable

    @Multipart
    @POST("todo/mark-done")
    fun markTodoDone(@Part("todo_id") todoId: Int): Completable

    @Multipart
    @POST("todo/unmark-done")
    fun unMarkDone(@Part("todo_id") todoId: Int): Completable
}
