/*
 * Builds the column content for the monospaced program editor, a text field that fills the width
 * and takes the remaining height through weight(1f). Edits flow through FieldChangeHandler into
 * both the TextFieldValue and String states, and the field redraws from the TextFieldValue.
 * Colouring comes from a DlBasicHighlight visual transformation built from the catalog. It changes
 * only how the text is shown, not the stored text.
 */
package com.melvira.tdlogger.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melvira.tdlogger.core.dlbasic.DlbasicEngine

/**
 * The program editor field. It reads the field, catalog and theme states on each
 * composition.
 */
internal fun ProgramEditorField(
    dark: Boolean,
    text: MutableState<String>,
    field: MutableState<TextFieldValue>,
    catalog: MutableState<List<DlbasicEngine.CatalogItem>>,
): @Composable ColumnScope.() -> Unit = {
        val value = field.value
        val modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
        val style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace,
            fontSize = 13.sp,
            lineHeight = 18.sp)
        val list = catalog.value
        // Syntax highlighting is rebuilt whenever the catalog or the theme changes
        val visualTransformation = remember(list, dark) {
            // Catalog entries are split by their kind string into instruction, keyword and
            // constant name lists. Entries of any other kind are left out of highlighting, and
            // dark picks the matching palette.
            DlBasicHighlight(
                instructions = list.filter { it.kind == "instruction" }
                    .map { it.name },
                keywords = list.filter { it.kind == "keyword" }.map { it.name },
                constants = list.filter { it.kind == "constant" }.map { it.name },
                palette = if (dark) DlBasicHighlight.Palette.dark()
                else DlBasicHighlight.Palette.light(),
            )
        }
        val shape = RoundedCornerShape(8.dp)
        // Keyed only on text, so a new field alone does not rebuild the
        // handler.
        val onChange = remember(text) {
            // The handler captures field and text when it is created and writes both on every
            // edit.
            FieldChangeHandler(
                field = field,
                text = text,
            )
        }
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = modifier,
            textStyle = style,
            placeholder = programEditorPlaceholder,
            visualTransformation = visualTransformation,
            shape = shape
        )
}
