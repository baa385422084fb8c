/*
 * Puts the parse input area inside a full-width card-style Surface, used as one item of a lazy
 * list. The constructor stores everything the body needs. The call hands these on unchanged to
 * ParseSurfaceBody, including the State and MutableState holders themselves rather than their
 * current values.
 */
package com.zendelix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zendelix.app.domain.User
import com.zendelix.app.ui.ParseInputState
import com.zendelix.app.ui.ParseViewModel

internal class ParseSurfaceItem(
    private val vm: ParseViewModel,
    private val user: State<User?>,
    private val onRequireLogin: () -> Unit,
    private val input: State<ParseInputState>,
    private val context: Context,
    private val pasteHint: MutableState<String?>,
    private val pasteInfo: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // This Surface only draws the container: large shape, surfaceContainer fill and a 1dp
        // outlineVariant border. It reads none of the states itself.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainer,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) { ParseSurfaceBody(vm, user, onRequireLogin, input, context, pasteHint, pasteInfo) }
    }

}
