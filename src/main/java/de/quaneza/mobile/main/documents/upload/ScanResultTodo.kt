package de.quaneza.mobile.main.documents.upload

data class ScanResultTodo(val profileId: String, val todoId: String?)
