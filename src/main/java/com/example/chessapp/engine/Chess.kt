/*
 * Implements chess rules on immutable boards. Board is a value holding the squares, side to move,
 * castling corners, en-passant target, halfmove clock and earlier position keys, and ChessEngine
 * derives everything from it. legalMovesFrom builds targets from attacks, adds pawn pushes and
 * castling, and expands promotions. It then drops any move whose applyMove result leaves the
 * mover's king attacked. applyMove returns a new Board with the old key appended to history, and
 * status reads that board to decide mate, stalemate and the draw rules.
 */
package com.example.chessapp.engine

import com.example.chessapp.engine.PieceType.*
import kotlin.math.abs

enum class PieceColor { WHITE, BLACK; val opposite get() = if (this == WHITE) BLACK else WHITE }
enum class PieceType { PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING }
data class Piece(val type: PieceType, val color: PieceColor)
/** Squares are 0..63, a1 = 0, h1 = 7, h8 = 63. */
data class Move(val from: Int, val to: Int, val promotion: PieceType? = null)

/**
 * status never returns TIMEOUT, RESIGNATION or DRAW_AGREEMENT.
 */
enum class GameStatus { ONGOING, CHECKMATE, STALEMATE, DRAW_50_MOVES, DRAW_REPETITION, DRAW_MATERIAL, TIMEOUT, RESIGNATION, DRAW_AGREEMENT }

/** [castling] holds the corner squares whose rook may still castle; [history] the keys of earlier positions. */
data class Board(
    val squares: List<Piece?>,
    val sideToMove: PieceColor = PieceColor.WHITE,
    val castling: Set<Int> = setOf(0, 7, 56, 63),
    val enPassant: Int? = null,
    val halfmoveClock: Int = 0,
    val history: List<String> = emptyList(),
) {
    /**
     * Returns -1 when that king is missing, which isInCheck treats as not in check.
     */
    fun kingSquare(color: PieceColor) = squares.indexOf(Piece(KING, color))
    /**
     * Position identity for repetition: each piece as type and colour ordinals, with - for an
     * empty square, then side, castling set and en-passant square. The clocks and history are left
     * out, so equal positions match.
     */
    val key get() = squares.joinToString("") { p -> p?.let { "${it.type.ordinal}${it.color.ordinal}" } ?: "-" } + "$sideToMove$castling$enPassant"

    companion object {
        private val backRank = listOf(ROOK, KNIGHT, BISHOP, QUEEN, KING, BISHOP, KNIGHT, ROOK)
        /**
         * Ranks 0 and 7 take backRank by file and ranks 1 and 6 get pawns; the defaults give White
         * the move and all four castling corners.
         */
        val initial = Board(List(64) { s ->
            when (s / 8) {
                0 -> Piece(backRank[s % 8], PieceColor.WHITE)
                1 -> Piece(PAWN, PieceColor.WHITE)
                6 -> Piece(PAWN, PieceColor.BLACK)
                7 -> Piece(backRank[s % 8], PieceColor.BLACK)
                else -> null
            }
        })
    }
}

object ChessEngine {
    /**
     * All eight neighbours, which also serve as the queen's ray directions.
     */
    private val kingSteps = listOf(1 to 0, 1 to 1, 0 to 1, -1 to 1, -1 to 0, -1 to -1, 0 to -1, 1 to -1)
    private val knightSteps = listOf(1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2)
    private val rookSteps = kingSteps.filter { it.first == 0 || it.second == 0 }
    /**
     * Removing the four rook directions leaves the four diagonals.
     */
    private val bishopSteps = kingSteps - rookSteps.toSet()

    /**
     * Moves by d as (file, rank) and returns -1 off the board. For example, step(7, 1 to 0) from
     * h1 gives -1 instead of wrapping round to a2.
     */
    private fun step(s: Int, d: Pair<Int, Int>): Int {
        val f = s % 8 + d.first
        val r = s / 8 + d.second
        return if (f in 0..7 && r in 0..7) r * 8 + f else -1
    }

    /**
     * Gives the squares along d up to and including the first occupied one, so a capture square is
     * included. The sequence ends after an occupied square or the edge.
     */
    private fun ray(b: Board, s: Int, d: Pair<Int, Int>) =
        generateSequence(step(s, d)) { if (it < 0 || b.squares[it] != null) null else step(it, d) }.filter { it >= 0 }.toList()

    /** Squares the piece on [s] attacks. */
    private fun attacks(b: Board, s: Int): List<Int> {
        val p = b.squares[s]!!
        return when (p.type) {
            // Pawns attack only their two forward diagonals; pushes are added in legalMovesFrom.
            PAWN -> listOf(-1, 1).map { step(s, it to if (p.color == PieceColor.WHITE) 1 else -1) }
            KNIGHT -> knightSteps.map { step(s, it) }
            KING -> kingSteps.map { step(s, it) }
            BISHOP -> bishopSteps.flatMap { ray(b, s, it) }
            ROOK -> rookSteps.flatMap { ray(b, s, it) }
            QUEEN -> kingSteps.flatMap { ray(b, s, it) }
        }.filter { it >= 0 }
    }

    /**
     * True when any piece of colour by attacks s; pawns count only through their diagonals.
     */
    private fun isAttacked(b: Board, s: Int, by: PieceColor) = b.squares.indices.any { b.squares[it]?.color == by && s in attacks(b, it) }

    fun isInCheck(board: Board, color: PieceColor) = board.kingSquare(color).let { it >= 0 && isAttacked(board, it, color.opposite) }

    /** The legal moves of the piece on [s]. */
    fun legalMovesFrom(b: Board, s: Int): List<Move> {
        // An empty square has no moves.
        val p = b.squares[s] ?: return emptyList()
        val c = p.color
        val targets = if (p.type == PAWN) {
            val dir = if (c == PieceColor.WHITE) 1 else -1
            val one = step(s, 0 to dir)
            // The double step needs the home rank and an empty target. It is kept only when the
            // single-step square is also free, which is checked below.
            val two = step(s, 0 to 2 * dir).takeIf { s / 8 == (if (c == PieceColor.WHITE) 1 else 6) && b.squares[it] == null }
            (if (one >= 0 && b.squares[one] == null) listOfNotNull(one, two) else emptyList()) +
                attacks(b, s).filter { b.squares[it]?.color == c.opposite || it == b.enPassant }
        } else {
            // Castling: the squares between king and rook empty, and the king not in, through or into check
            val castles = if (p.type != KING) emptyList() else b.castling.filter { it / 8 == s / 8 && b.squares[it] == Piece(ROOK, c) }.mapNotNull { r ->
                val dir = if (r > s) 1 else -1
                // For example, king e1 = 4 with rook h1 = 7 gives between 5..6 and target g1 = 6;
                // with rook a1 = 0, between is 1..3 and the target is 2.
                val between = (minOf(r, s) + 1 until maxOf(r, s))
                (s + 2 * dir).takeIf { between.all { b.squares[it] == null } && (0..2).none { isAttacked(b, s + it * dir, c.opposite) } }
            }
            // Non-pawn targets are attacked squares that do not hold an own piece.
            attacks(b, s).filter { b.squares[it]?.color != c } + castles
        }
        // A pawn reaching rank 1 or 8 yields four moves, one per promotion piece. Every candidate
        // is then applied and kept only if the mover's king is not attacked afterwards.
        return targets.flatMap { t ->
            if (p.type == PAWN && (t / 8 == 0 || t / 8 == 7)) listOf(QUEEN, ROOK, BISHOP, KNIGHT).map { Move(s, t, it) } else listOf(Move(s, t))
        }.filter { !isInCheck(applyMove(b, it), c) }
    }

    /**
     * Gives all legal moves of the side to move, in square order.
     */
    fun legalMoves(board: Board) = board.squares.indices.filter { board.squares[it]?.color == board.sideToMove }.flatMap { legalMovesFrom(board, it) }

    fun applyMove(b: Board, m: Move): Board {
        val sq = b.squares.toMutableList()
        val p = sq[m.from]!!
        // A pawn landing on the en-passant square captures the pawn one rank behind it: White
        // moving to e6 = 44 removes 36, and Black moving to e3 = 20 removes 28.
        val enPassant = p.type == PAWN && m.to == b.enPassant
        val capture = sq[m.to] != null || enPassant
        if (enPassant) sq[m.to + if (p.color == PieceColor.WHITE) -8 else 8] = null
        // A two-square king move is castling: from e1 = 4 to g1 = 6 the rook goes from 7 to 5, and
        // from e1 to c1 = 2 it goes from 0 to 3.
        if (p.type == KING && abs(m.to - m.from) == 2) {
            val rook = if (m.to > m.from) m.from + 3 else m.from - 4
            sq[(m.from + m.to) / 2] = sq[rook]
            sq[rook] = null
        }
        // Without a promotion, the piece keeps its type.
        sq[m.to] = m.promotion?.let { Piece(it, p.color) } ?: p
        sq[m.from] = null
        // Any move from or to a corner clears that corner's right, which covers both a moved and a
        // captured rook; a king move clears both of its own corners.
        val home = if (p.color == PieceColor.WHITE) 0 else 56
        // The en-passant target is set only after a pawn double step, at the skipped square: e2 =
        // 12 to e4 = 28 gives 20. The halfmove clock resets on pawn moves and captures.
        return Board(
            sq, b.sideToMove.opposite,
            b.castling - setOf(m.from, m.to) - (if (p.type == KING) setOf(home, home + 7) else emptySet()),
            if (p.type == PAWN && abs(m.to - m.from) == 16) (m.from + m.to) / 2 else null,
            if (p.type == PAWN || capture) 0 else b.halfmoveClock + 1,
            b.history + b.key,
        )
    }

    /**
     * Order matters: a position with no legal moves is mate or stalemate even if a draw counter
     * has also run out.
     */
    fun status(board: Board): GameStatus = when {
        legalMoves(board).isEmpty() -> if (isInCheck(board, board.sideToMove)) GameStatus.CHECKMATE else GameStatus.STALEMATE
        // 100 half moves means 50 by each side without a pawn move or capture.
        board.halfmoveClock >= 100 -> GameStatus.DRAW_50_MOVES
        // history holds only earlier keys, so two earlier matches make the current position the
        // third occurrence.
        board.history.count { it == board.key } >= 2 -> GameStatus.DRAW_REPETITION
        insufficientMaterial(board) -> GameStatus.DRAW_MATERIAL
        else -> GameStatus.ONGOING
    }

    /** K v K, K and one minor piece v K, or only bishops all on one square colour. */
    private fun insufficientMaterial(b: Board): Boolean {
        // These are the non-king pieces with their squares. When none are left, the bishop test
        // holds for the empty list, giving K v K.
        val rest = b.squares.withIndex().filter { it.value != null && it.value!!.type != KING }
        // Square colour is (rank + file) % 2, so bishops on c1 = 2 (0) and f8 = 61 (1) differ and
        // play goes on; a single bishop always counts as insufficient.
        return rest.all { it.value!!.type == BISHOP } && rest.map { (it.index / 8 + it.index % 8) % 2 }.distinct().size <= 1 ||
            rest.size == 1 && rest[0].value!!.type == KNIGHT
    }
}
