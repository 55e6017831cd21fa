/*
 * Retrofit endpoints for one profile's to-dos: the full list and the number of open ones.
 * profileId is substituted into both paths, and each call yields one Single.
 */
package de.quaneza.mobile.data.todos

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path

interface ToDoApi {

    @GET("/api/user/customer/profiles/{profileId}/customer-todos")
    fun getToDos(
        @Path("profileId") profileId: String
    ): Single<List<CustomerToDo>>

    @GET("/api/user/customer/profiles/{profileId}/customer-todos/open-todos-count")
    fun getOpenToDosCount(
        @Path("profileId") profileId: String
    ): Single<OpenCustomerToDoData>
}
