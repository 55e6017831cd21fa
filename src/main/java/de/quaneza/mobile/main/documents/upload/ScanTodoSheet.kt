package de.quaneza.mobile.main.documents.upload

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.todos.CustomerToDo
import de.quaneza.mobile.data.todos.GetUploadDocumentToDosUseCase
import de.quaneza.mobile.di.ServiceLocator2
import de.quaneza.mobile.widget.TrackedBottomSheetDialog
import io.reactivex.disposables.Disposable

class ScanTodoSheet(
    context: Context,
    private val profileId: String,
    private val listener: TodoSelectionListener
) : TrackedBottomSheetDialog(context) {

    private val todoRepository = GetUploadDocumentToDosUseCase(ServiceLocator2.provideTodoRepository())

    private lateinit var todoGroup: View
    private lateinit var counter: TextView

    private var subscription: Disposable? = null

    private fun onDocumentClicked(view: View) {
        listener.onDocumentSelected()
        dismiss()
    }

    private fun showTodoCount(todos: List<CustomerToDo>) {
        counter.text = todos.size.toString()

        todoGroup.setOnClickListener { onTodoGroupClicked(todos, it) }
    }

    private fun onTodoGroupClicked(todos: List<CustomerToDo>, view: View) {
        if (todos.size > 1) {
            listener.onTodoSelected(null)
        } else {
            listener.onTodoSelected(todos.firstOrNull()?.id)
        }
        dismiss()
    }

    private fun onLoadError(error: Throwable) {
        // The sheet is cancelled rather than dismissed, and no listener method is called.
        cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val inflater = LayoutInflater.from(context)
        val content = inflater.inflate(R.layout.scan_submit_with_todo_item, null, false)
        setContentView(content)

        super.onCreate(savedInstanceState)

        todoGroup = findViewById<View>(R.id.submitTodoTodo)!!
        val document = findViewById<View>(R.id.submitTodoDocument)!!

        counter = todoGroup.findViewById(R.id.counter)

        val todoTitle = document.findViewById<TextView>(R.id.actionName)
        todoTitle.setText(R.string.Documents_Document)

        val todoIcon = document.findViewById<ImageView>(R.id.actionIcon)
        todoIcon.setImageResource(R.drawable.ic_sheet_upload)

        document.setOnClickListener { onDocumentClicked(it) }
    }

    override fun onStart() {
        super.onStart()

        // A fresh load starts each time the sheet starts; onStop disposes it.
        subscription = todoRepository.getToDos(profileId)
            .subscribe({ showTodoCount(it) }, { onLoadError(it) })
    }

    override fun onStop() {
        super.onStop()
        subscription?.dispose()
    }
}
