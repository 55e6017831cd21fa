package de.quaneza.mobile.todo

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.quaneza.mobile.R
import de.quaneza.mobile.data.todos.CustomerToDo
import de.quaneza.mobile.data.todos.ToDoState
import de.quaneza.mobile.data.todos.VisaToDo
import de.quaneza.mobile.deeplinks.util.hide
import de.quaneza.mobile.deeplinks.util.inflateItemResource
import de.quaneza.mobile.deeplinks.util.setVisible
import de.quaneza.mobile.deeplinks.util.show
import de.quaneza.mobile.dates.DateFormatter
import de.quaneza.mobile.dates.RelativeDateFormatter
import de.quaneza.mobile.di.ServiceLocator2

internal class TodoListAdapter(context: Context, private val listener: OnToDoClickListener) :
    RecyclerView.Adapter<TodoListAdapter.TodoViewHolder>() {

    /**
     * Built once for each adapter from the language settings, and shared by all visa rows to
     * format due and expiry dates.
     */
    private val dateFormatter: DateFormatter =
        RelativeDateFormatter.dayShortMonthYear(ServiceLocator2.provideLanguageSettings(context))

    var todos: List<CustomerToDo> = listOf()
        set(todoList) {
            field = todoList
            // Redraws every row whenever the list is replaced. With stable ids, RecyclerView can
            // still match rows to items by id.
            notifyDataSetChanged()
        }

    init {
        // Turns on stable ids, which getItemId below supplies.
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: TodoViewHolder, position: Int) {
        holder.bind(todos[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TodoViewHolder {
        // Both holder types inflate the same row layout and differ only in icon and subtitle text.
        return when (viewType) {
            VIEW_TYPE_VISA -> {
                VisaViewHolder(inflateItemResource(parent, R.layout.to_dos_list_item))
            }
            else -> {
                DefaultViewHolder(inflateItemResource(parent, R.layout.to_dos_list_item))
            }
        }
    }

    override fun getItemCount() = todos.size

    override fun getItemId(position: Int): Long {
        // Negative positions such as RecyclerView.NO_POSITION (-1) skip the list lookup and fall
        // back to the base adapter's id.
        return if (position >= 0) {
            // Derived from the to-do's own id rather than its position, so the id stays with the
            // item when the list is reordered.
            todos[position].id.hashCode().toLong()
        } else {
            super.getItemId(position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The position check runs first so a negative position never indexes the list. Every item
        // that is not a VisaToDo gets the default type.
        return if (position >= 0 && todos[position] is VisaToDo) {
            VIEW_TYPE_VISA
        } else {
            VIEW_TYPE_DEFAULT
        }
    }

    abstract inner class TodoViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        private val iconImage: ImageView = view.findViewById(R.id.todoIcon)
        private val stateImage: ImageView = view.findViewById(R.id.todoState)
        private val titleText: TextView = view.findViewById(R.id.todoTitle)
        private val subtitleText: TextView = view.findViewById(R.id.todoSubtitle)
        private val detailImage: ImageView = view.findViewById(R.id.todoDetail)

        abstract fun getIconResId(): Int

        abstract fun getAgentActionSubtitle(item: CustomerToDo): String

        abstract fun getCompletedSubtitle(item: CustomerToDo): String

        abstract fun getCustomerActionSubtitle(item: CustomerToDo): String

        fun bind(item: CustomerToDo) {
            titleText.text = item.title
            iconImage.setImageResource(getIconResId())
            // The detail image appears only when the customer must act.
            detailImage.setVisible(item.state == ToDoState.CUSTOMER_ACTION_REQUIRED)
            when (item.state) {
                ToDoState.CUSTOMER_ACTION_REQUIRED -> {
                    subtitleText.text = getCustomerActionSubtitle(item)
                    stateImage.show()
                    stateImage.setImageResource(R.drawable.ic_state_open_circle)
                }
                ToDoState.AGENT_ACTION_REQUIRED -> {
                    subtitleText.text = getAgentActionSubtitle(item)
                    stateImage.show()
                    stateImage.setImageResource(R.drawable.ic_state_review_circle)
                }
                ToDoState.COMPLETED -> {
                    subtitleText.text = getCompletedSubtitle(item)
                    stateImage.show()
                    stateImage.setImageResource(R.drawable.ic_state_done_circle)
                }
                ToDoState.UNKNOWN -> {
                    subtitleText.text = ""
                    // Holders are recycled, so the other branches must call show() again after an
                    // UNKNOWN row has hidden the image, and they do.
                    stateImage.hide()
                }
            }
            // The click listener is set again on every bind so a recycled row reports its current
            // item, not the one it showed before.
            itemView.setOnClickListener { listener.onItemClick(item) }
        }
    }

    inner class VisaViewHolder(view: View) : TodoViewHolder(view) {

        override fun getIconResId(): Int = R.drawable.ic_todo_visa

        override fun getCustomerActionSubtitle(item: CustomerToDo): String {
            // This cast relies on getItemViewType sending only VisaToDo items to this holder. Any
            // other item would throw ClassCastException here.
            val visaItem = item as VisaToDo
            // Fills the string's placeholder with the formatted due date. The agent and completed
            // subtitles use the visa expiry from info instead.
            return itemView.context.getString(
                R.string.CustomerToDo_Visa_Item_Subtitle_CustomerActionRequired,
                dateFormatter.format(visaItem.dueDate)
            )
        }

        override fun getAgentActionSubtitle(item: CustomerToDo): String {
            val visaItem = item as VisaToDo
            return itemView.context.getString(
                R.string.CustomerToDo_Visa_Item_Subtitle_AgentActionRequired,
                dateFormatter.format(visaItem.info.visaExpiry)
            )
        }

        override fun getCompletedSubtitle(item: CustomerToDo): String {
            val visaItem = item as VisaToDo
            return itemView.context.getString(
                R.string.CustomerToDo_Visa_Item_Subtitle_Completed,
                dateFormatter.format(visaItem.info.visaExpiry)
            )
        }
    }

    inner class DefaultViewHolder(view: View) : TodoViewHolder(view) {

        override fun getIconResId(): Int = R.drawable.ic_timeline_quaneza

        /**
         * Non-visa rows show an empty subtitle in every state, the same as an UNKNOWN row.
         */
        override fun getCustomerActionSubtitle(item: CustomerToDo): String = ""

        override fun getAgentActionSubtitle(item: CustomerToDo): String = ""

        override fun getCompletedSubtitle(item: CustomerToDo): String = ""
    }

    /**
     * Declared as a fun interface so callers can pass a lambda.
     */
    fun interface OnToDoClickListener {
        fun onItemClick(item: CustomerToDo)
    }

    private companion object {
        /**
         * These values only need to differ, because onCreateViewHolder treats any value other than
         * VIEW_TYPE_VISA as default.
         */
        const val VIEW_TYPE_VISA = 0
        const val VIEW_TYPE_DEFAULT = 1
    }
}
