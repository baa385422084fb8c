package com.zendelix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.zendelix.app.data.local.ParseQueueEntity
import com.zendelix.app.domain.User
import com.zendelix.app.ui.ParseInputState
import com.zendelix.app.ui.ParseViewModel

// Carries the captured screen state into the lazy list content of the parse screen.
class ParseListContent(
    val vm: ParseViewModel,
    val userState: State<User?>,
    val onRequireLogin: () -> Unit,
    val inputState: State<ParseInputState>,
    val context: Context,
    val pasteHint: MutableState<String?>,
    val pasteInfo: MutableState<String?>,
    val queueState: State<List<ParseQueueEntity>>,
) : (LazyListScope) -> Any? {

    /**
     * Passes every captured value to parseListContent in its positional order, with the list
     * scope last.
     */
    override fun invoke(scope: LazyListScope): Any? =
        parseListContent(vm, userState, onRequireLogin, inputState, context, pasteHint, pasteInfo, queueState, scope)
}
