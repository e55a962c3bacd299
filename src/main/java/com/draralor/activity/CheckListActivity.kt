package com.draralor.activity

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.jakewharton.rxbinding2.view.RxView
import com.draralor.R
import com.draralor.adapter.TodosAdapter
import com.draralor.app.Config
import com.draralor.model.ServerResponse
import com.draralor.model.Todo
import com.draralor.network.ApiClient
import com.draralor.network.ApiService

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableCompletableObserver
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import timber.log.Timber

class CheckListActivity : AppCompatActivity() {
    /**
     * The activity itself, kept under this name so the anonymous observers below can pass it where
     * a Context is needed.
     */
    private val context: CheckListActivity = this@CheckListActivity
    /**
     * Collects the subscription of every API call so onDestroy can cancel requests still in
     * flight, and their callbacks then no longer touch views or the list.
     */
    private val disposable = CompositeDisposable()

    private val apiService: ApiService by lazy { ApiClient.apiService }
    private val todoList: MutableList<Todo> = mutableListOf()
    private lateinit var adapterTodos: TodosAdapter

    /**
     * initRecyclerView must run before getMyTodos, because the success callback uses the lateinit
     * adapterTodos.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_list)

        initToolbar()
        initRecyclerView()
        initListeners()

        getMyTodos()
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setTitle("")
        findViewById<TextView>(R.id.tvToolbarTitle).text = "Checklist"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initListeners() {
        // throttleFirst lets the first tap through and ignores further taps for the next 2000 ms,
        // so a double tap sends only one request.
        RxView.clicks(findViewById<Button>(R.id.btnClearCompleted))
            .throttleFirst(2000L, TimeUnit.MILLISECONDS)
            .subscribe {
                clearCompletedTodos()
            }

        RxView.clicks(findViewById<Button>(R.id.btnAddItem))
            .throttleFirst(2000L, TimeUnit.MILLISECONDS)
            .subscribe {
                val etTodo = findViewById<TextInputEditText>(R.id.etTodo)
                // An empty field only shows an error on the input and sends nothing.
                if (etTodo.text!!.isEmpty())
                    etTodo.error = "Required"
                else
                    addTodo()
            }

        findViewById<SwipeRefreshLayout>(R.id.swipToRefresh).setOnRefreshListener { getMyTodos() }
    }

    private fun initRecyclerView() {
        adapterTodos = TodosAdapter(context, todoList)
        val layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rvCarList).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rvCarList).adapter = adapterTodos
    }

    /**
     * Shows the refresh spinner, and both callbacks hide it again, so it stops on success and on
     * failure alike.
     */
    private fun getMyTodos() {
        findViewById<SwipeRefreshLayout>(R.id.swipToRefresh).isRefreshing = true
        disposable.add(apiService.getMyTodos()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSingleObserver<ServerResponse>() {
                override fun onSuccess(response: ServerResponse) {
                    findViewById<SwipeRefreshLayout>(R.id.swipToRefresh).isRefreshing = false
                    if (response.code != 200) {
                        Toast.makeText(context, response.message, Toast.LENGTH_LONG).show()
                    } else {
                        val gson = Gson()
                        val json: JsonObject = gson.fromJson(gson.toJson(response.data), JsonObject::class.java)
                        val listType = object : TypeToken<List<Todo>>() {}.type
                        val todoArray: List<Todo> = gson.fromJson(json["data"], listType)

                        // Replacing the contents instead of appending keeps repeated refreshes
                        // from duplicating rows.
                        todoList.clear()
                        todoList.addAll(todoArray)
                        adapterTodos.notifyDataSetChanged()
                    }
                }

                override fun onError(e: Throwable) {
                    Timber.d("onError ${e.message}")
                    findViewById<SwipeRefreshLayout>(R.id.swipToRefresh).isRefreshing = false
                    // Any error is reported as either no connectivity or a server problem,
                    // depending on whether the device is online when it occurs.
                    if (!Config.isNetworkConnected(context)) {
                        Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                    }
                }
            })
        )
    }

    fun markTodoDone(todoId: Int) {
        disposable.add(apiService.markTodoDone(todoId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableCompletableObserver() {

                override fun onComplete() {

                }

                override fun onError(e: Throwable) {
                    Timber.d("onError ${e.message}")
                    if (!Config.isNetworkConnected(context)) {
                        Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                    }
                }
            })
        )
    }

    /**
     * Mirror of markTodoDone for the opposite state, with the same empty success handler and the
     * same error messages.
     */
    fun unMarkTodoDone(todoId: Int) {
        disposable.add(apiService.unMarkDone(todoId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableCompletableObserver() {

                override fun onComplete() {

                }

                override fun onError(e: Throwable) {
                    Timber.d("onError ${e.message}")
                    if (!Config.isNetworkConnected(context)) {
                        Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                    }
                }
            })
        )
    }

    private fun addTodo() {
        val todo = Todo()
        todo.description = findViewById<TextInputEditText>(R.id.etTodo).text.toString()
        todoList.add(todo)
        // The item was appended, so its position is the last index, e.g. a list of 3 gets the new
        // row at position 3.
        adapterTodos.notifyItemInserted(todoList.size-1)
        Config.hideKeyboard(context)
        findViewById<TextInputEditText>(R.id.etTodo).setText("")
        findViewById<TextInputEditText>(R.id.etTodo).clearFocus()

        disposable.add(apiService.addTodo(todo.description)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSingleObserver<ServerResponse>() {

                override fun onSuccess(response: ServerResponse) {
                    // On a non-200 code or an error, only a message is shown and the row added
                    // above stays in the list.
                    if (response.code != 200) {
                        Toast.makeText(context, response.message, Toast.LENGTH_LONG).show()
                    } else {
                        val gson = Gson()
                        val newTodo: Todo = gson.fromJson(gson.toJson(response.data), Todo::class.java)
                        // Only the id of the row inserted by addTodo is filled in from the server
                        // copy, wherever that row is now.
                        todo.id = newTodo.id
                    }
                }

                override fun onError(e: Throwable) {
                    Timber.d("onError ${e.message}")
                    if (!Config.isNetworkConnected(context)) {
                        Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                    }
                }
            })
        )
    }

    fun removeTodo(todoId: Int) {
        disposable.add(apiService.removeTodo(todoId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableCompletableObserver() {

                override fun onComplete() {

                }

                override fun onError(e: Throwable) {
                    Timber.d("onError ${e.message}")
                    if (!Config.isNetworkConnected(context)) {
                        Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                    }
                }
            })
        )
    }

    private fun clearCompletedTodos() {
        todoList.filter { todo -> !todo.done }.also { todoList.clear(); todoList.addAll(it) }
        // Removed rows can sit at any positions, so the whole data set is reported as changed
        // instead of single removals.
        adapterTodos.notifyDataSetChanged()

        // The server is asked to clear completed items after the local list was already filtered;
        // no row is put back if this fails.
        disposable.add(apiService.clearCompletedTodos()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableCompletableObserver() {

                override fun onComplete() {

                }

                override fun onError(e: Throwable) {
                    Timber.d("onError ${e.message}")
                    if (!Config.isNetworkConnected(context)) {
                        Toast.makeText(context, getString(R.string.error_internet_connection), Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, getString(R.string.error_server_connection), Toast.LENGTH_LONG).show()
                    }
                }
            })
        )
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow, enabled in initToolbar, closes the activity; the call still
        // falls through to super.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Disposing before super.onDestroy stops pending callbacks from running against a finished
        // activity.
        disposable.dispose()
        super.onDestroy()
    }

}
