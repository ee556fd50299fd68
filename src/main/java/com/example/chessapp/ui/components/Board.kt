/*
 * Compose views for the game: the board grid, the promotion picker and the chat dialog, the last
 * two sharing one glass-styled dialog frame. ChessBoardView only draws and reports clicks.
 * Selection, legal targets, check and the last move all come in as parameters, so the caller owns
 * the game state. Pieces are drawn as text glyphs chosen by type and colour.
 */
package com.example.chessapp.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.ui.theme.ChessGreen
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.panelBorder
import com.example.chessapp.ui.theme.uiCornerRadius
import com.example.chessapp.viewmodel.ChatMessage

/**
 * White glyphs come first, then black, each in PieceType order, so index = type ordinal + 6 ×
 * colour ordinal; a black knight is 1 + 6 = 7.
 */
private fun glyph(p: Piece) = "♙♘♗♖♕♔♟♞♝♜♛♚"[p.type.ordinal + 6 * p.color.ordinal].toString()

/** The 8x8 board, each square tagged with its name ("e2"); White at the bottom unless [flipped]. */
@Composable
fun ChessBoardView(
    board: Board,
    selectedSquare: Int?,
    legalTargets: Set<Int>,
    checkedKingSquare: Int?,
    flipped: Boolean,
    onSquareClick: (Int) -> Unit,
    lastMove: Move?,
    interactionEnabled: Boolean,
) {
    Column(Modifier.fillMaxWidth().aspectRatio(1f)) {
        for (row in 0..7) Row(Modifier.weight(1f)) {
            for (col in 0..7) {
                // Unflipped, row 0 is rank 8, so row 0, col 0 gives 56 = a8. Flipped, the same
                // cell gives 7 = h1, putting Black at the bottom.
                val sq = if (flipped) row * 8 + 7 - col else (7 - row) * 8 + col
                // The first match wins: check red, then selection, then the last-move highlight,
                // then the plain square colour. An odd (rank + file) is a light square, so a1 = 0
                // is dark and h1 = 7 is light.
                val color = when {
                    sq == checkedKingSquare -> Color(0xFFE05252)
                    sq == selectedSquare -> ChessGreen
                    lastMove != null && (sq == lastMove.from || sq == lastMove.to) -> Color(0xFFD6C65A)
                    (sq / 8 + sq % 8) % 2 == 1 -> Color(0xFFEDE6D2)
                    else -> Color(0xFF86A666)
                }
                // The tag comes from the square index: 12 gives 'a' + 4 = e and 12 / 8 + 1 = 2, so
                // e2. Clicks are ignored when interactionEnabled is false.
                Box(
                    Modifier.weight(1f).fillMaxHeight().background(color).testTag("${'a' + sq % 8}${sq / 8 + 1}")
                        .clickable(enabled = interactionEnabled) { onSquareClick(sq) },
                    contentAlignment = Alignment.Center,
                ) {
                    board.squares[sq]?.let { Text(glyph(it), color = Color.Black, fontSize = 30.sp) }
                    // The target dot is drawn over any piece, so capture squares show it too.
                    if (sq in legalTargets) Box(Modifier.size(14.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.35f)))
                }
            }
        }
    }
}

/**
 * Shared dialog frame; a dismiss request, such as a tap outside, calls onDismiss.
 */
@Composable
private fun GlassDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(uiCornerRadius)
    Dialog(onDismissRequest = onDismiss) {
        Column(Modifier.glass(shape).border(1.dp, panelBorder, shape).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp), content = content)
    }
}

@Composable
fun PromotionDialog(color: PieceColor, onChoose: (PieceType) -> Unit, onCancel: () -> Unit) = GlassDialog(onCancel) {
    Text(stringResource(R.string.promotion_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT).forEach { t ->
            Text(glyph(Piece(t, color)), color = Color.Black, fontSize = 36.sp,
                modifier = Modifier.clip(CircleShape).background(Color(0xFFEDE6D2)).clickable { onChoose(t) }.padding(8.dp))
        }
    }
    GlassOutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) { Text(stringResource(android.R.string.cancel)) }
}

@Composable
fun ChatDialog(messages: List<ChatMessage>, onSend: (String) -> Unit, onSendImage: (String) -> Unit, onDismiss: () -> Unit) {
    // Draft text lives only while the dialog stays composed.
    var text by remember { mutableStateOf("") }
    // Built from onSendImage and launched by the image button.
    val pickImage = rememberImagePicker(onSendImage)
    GlassDialog(onDismiss) {
        Text(stringResource(R.string.chat_button), color = Color.White, style = MaterialTheme.typography.titleLarge)
        messages.forEach { m ->
            val align = Modifier.align(if (m.fromMe) Alignment.End else Alignment.Start)
            m.text?.let { Text(it, color = Color.White, modifier = align) }
            // Decoding is remembered per Base64 string, so it is not redone on every
            // recomposition.
            m.imageBase64?.let { remember(it) { decodeChatImage(it) } }?.let { Image(it.asImageBitmap(), null, align.size(120.dp)) }
        }
        OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassOutlinedButton(onClick = pickImage, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.chat_image)) }
            // Blank input is not sent but is still cleared; sent text is trimmed.
            GlassButton(onClick = { if (text.isNotBlank()) onSend(text.trim()); text = "" }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.chat_send)) }
        }
    }
}
